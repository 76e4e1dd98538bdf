package schedulerstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the scheduling server that the calendar applet of 003_client talks to; the real
 * server is not part of the project. It serves, from its data folder, the applet page with its
 * parameters, the applet's configurations (getconfig.jsp), its texts (getmessages.jsp), the
 * reference data and the orders, and carries out schedule, unschedule, create-block and
 * worklist requests on its in-memory schedule. Every response is in the applet's format:
 * "@AREA value" lines, then "@COLUMNS" and tab-separated rows. Page paths and the logout header
 * come from the data folder's properties.config, the settings from its server.properties.
 * Usage: SchedulerServer [data folder], default stubs/scheduler-server/data.
 */
public class SchedulerServer implements HttpHandler
{
	private static final String[] ORDER_COLUMNS = { "id", "status", "name", "patientId", "patientName", "birthDate", "sex", "procedureId",
			"procedureName", "modalityId", "modalityName", "start", "duration", "accession", "priority", "referrer", "reason" };

	private final Path m_dataDir;
	private final Properties m_settings;
	private final Properties m_config;
	private final Schedule m_schedule;
	private String m_base;
	/** The admin version of the reference data the applet loaded. */
	private int m_servedVersion;
	private int m_selectedList;
	private int m_idlePolls;

	SchedulerServer(Path dataDir, Properties overrides) throws IOException
	{
		m_dataDir = dataDir;
		m_settings = load("server.properties");
		m_settings.putAll(overrides);
		m_config = load("properties.config");
		m_schedule = new Schedule(dataDir);
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Path.of(args.length > 0 ? args[0] : "stubs/scheduler-server/data"), new Properties());
		System.out.println("Scheduling server stand-in: http:/" + server.getAddress() + "/scheduler/index.jsp");
	}

	/**
	 * Starts the server on the host and port of the settings (port 0: any free port).
	 */
	public static HttpServer start(Path dataDir, Properties overrides) throws IOException
	{
		SchedulerServer handler = new SchedulerServer(dataDir, overrides);
		HttpServer server = HttpServer.create(new InetSocketAddress(handler.setting("host"), Integer.parseInt(handler.setting("port"))), 0);
		server.createContext("/", handler);
		server.start();
		handler.m_base = "http://" + handler.setting("host") + ":" + server.getAddress().getPort();
		return server;
	}

	private Properties load(String name) throws IOException
	{
		Properties props = new Properties();
		try (Reader in = Files.newBufferedReader(m_dataDir.resolve(name), StandardCharsets.UTF_8))
		{
			props.load(in);
		}
		return props;
	}

	/** A setting: the system property scheduler.NAME, else server.properties. */
	private String setting(String name)
	{
		return System.getProperty("scheduler." + name, m_settings.getProperty(name));
	}

	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> q = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			int eq = pair.indexOf('=');
			q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath();
		String page = path.equals("/scheduler/index.jsp") ? "index" : null;
		for (String name : m_config.stringPropertyNames())
		{
			page = name.startsWith("page.") && m_config.getProperty(name).equals(path) ? name.substring(5) : page;
		}
		try
		{
			m_schedule.checkAdminData();
			if (path.equals("/scheduler/getconfig.jsp"))
			{
				String file = q.getOrDefault("cFileName", "");
				boolean known = file.matches("[A-Za-z]+\\.config") && Files.exists(m_dataDir.resolve(file));
				send(exchange, known ? 200 : 404, "text/plain", known ? Files.readString(m_dataDir.resolve(file)) : "No such file");
			}
			else if (path.equals("/scheduler/getmessages.jsp"))
			{
				Properties texts = load("messages.properties");
				StringBuilder body = new StringBuilder();
				for (String key : q.getOrDefault("cKeys", "").split(","))
				{
					body.append(key).append('=').append(texts.getProperty(key, key)).append('\n');
				}
				send(exchange, 200, "text/plain", body.toString());
			}
			else if (page == null)
			{
				send(exchange, 404, "text/plain", "No such page");
			}
			else
			{
				page(exchange, page, q);
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			send(exchange, 500, "text/plain", e.toString());
		}
	}

	private void page(HttpExchange exchange, String page, Map<String, String> q) throws IOException
	{
		Map<String, String> areas = new HashMap<String, String>();
		List<Map<String, String>> rows = null;
		String[] columns = ORDER_COLUMNS;
		Schedule.Outcome outcome = new Schedule.Outcome("OK", "");
		List<Map<String, String>> lists = m_schedule.table("lists");
		if (List.of("facilities", "modalities", "procedures", "exams").contains(page))
		{
			m_servedVersion = page.equals("facilities") ? m_schedule.getAdminVersion() : m_servedVersion;
			rows = m_schedule.table(page);
			columns = rows.get(0).keySet().toArray(new String[0]);
		}
		else if (page.equals("reasons"))
		{
			List<String> reasons = new ArrayList<String>();
			m_schedule.table("reasons").forEach(row -> reasons.add(row.get("name")));
			areas.put("REASONS", String.join("\t", reasons));
		}
		else if (page.equals("formats"))
		{
			areas.put("TIMEFORMAT", setting("timeFormat"));
			areas.put("DATEFORMAT", setting("dateFormat"));
			areas.put("NAMELISTFORMAT", setting("nameListFormat").replace(',', '\t'));
			areas.put("NAMECOMMONFORMAT", setting("nameCommonFormat").replace(',', '\t'));
		}
		else if (List.of("orders", "schedule", "unschedule", "createblock", "lists").contains(page))
		{
			if (m_servedVersion < m_schedule.getAdminVersion())
			{
				// the applet works on reference data older than the server's
				outcome = new Schedule.Outcome("ADMINVERSIONPROBLEM", "");
				areas.put("ADMINVERSIONNEEDED", String.valueOf(m_schedule.getAdminVersion()));
			}
			else
			{
				outcome = change(exchange, page, q);
				List<String> names = new ArrayList<String>();
				lists.forEach(row -> names.add(row.get("name")));
				areas.put("LISTS", String.join("\t", names));
				areas.put("SELECTEDLIST", String.valueOf(m_selectedList));
				areas.put("RELOAD", String.valueOf(page.equals("lists")));
				rows = m_schedule.ordersFor(number(q, "cStart"), number(q, "cEnd"), lists.get(m_selectedList));
			}
		}
		else
		{
			html(exchange, page, q);
			return;
		}
		StringBuilder body = new StringBuilder();
		areas.put("RESULT", outcome.m_result);
		areas.put("ERROR", outcome.m_error);
		areas.put("SERVERTIME", Schedule.format(System.currentTimeMillis()));
		areas.forEach((area, value) -> body.append('@').append(area).append(' ').append(value).append('\n'));
		outcome.m_errors.forEach(text -> body.append("@SCHEDERROR ").append(text).append('\n'));
		outcome.m_warnings.forEach(text -> body.append("@SCHEDWARNING ").append(text).append('\n'));
		if (rows != null)
		{
			body.append("@COLUMNS ").append(String.join("\t", columns)).append('\n');
			for (Map<String, String> row : rows)
			{
				for (int i = 0; i < columns.length; i++)
				{
					body.append(i == 0 ? "" : "\t").append(row.getOrDefault(columns[i], ""));
				}
				body.append('\n');
			}
		}
		send(exchange, 200, "text/plain", body.toString());
	}

	/**
	 * Carries out the request of the page. A state request without a user action counts towards
	 * the end of the session, which the logout header then tells.
	 */
	private Schedule.Outcome change(HttpExchange exchange, String page, Map<String, String> q)
	{
		m_idlePolls = page.equals("orders") && !"true".equals(q.get("cUserAction")) ? m_idlePolls + 1 : 0;
		if (m_idlePolls > Integer.parseInt(setting("sessionIdlePolls")))
		{
			m_idlePolls = 0;
			exchange.getResponseHeaders().add(m_config.getProperty("authHeader"), "session ended");
		}
		boolean confirmed = "true".equals(q.get("cConfirm"));
		switch (page)
		{
			case "schedule":
				return m_schedule.schedule(q.get("cOrder"), q.get("cFacility"), q.get("cRoom"), number(q, "cTime"), number(q, "cForceTimeSlot"),
						q.get("cReason"), confirmed);
			case "unschedule":
				return m_schedule.unschedule(q.get("cOrder"), q.get("cModality"), q.get("cReason"));
			case "createblock":
				return m_schedule.createBlock(q.get("devprocID"), q.get("cFacility"), q.get("cRoom"), number(q, "cTime"), number(q, "cDuration"));
			case "lists":
				List<Map<String, String>> lists = m_schedule.table("lists");
				for (int i = 0; i < lists.size(); i++)
				{
					m_selectedList = lists.get(i).get("name").equals(q.get("cList")) ? i : m_selectedList;
				}
				return new Schedule.Outcome("OK", "");
			default:
				return new Schedule.Outcome("OK", "");
		}
	}

	/** The applet page with the applet's parameters, and the plain navigation pages. */
	private void html(HttpExchange exchange, String page, Map<String, String> q) throws IOException
	{
		StringBuilder body = new StringBuilder("<html><head><title>Scheduling: " + page + "</title></head><body>\n");
		if (page.equals("index"))
		{
			m_idlePolls = 0;
			body.append("<applet code=\"com.hs.erad.client.ClientGUIApplet\" width=\"100%\" height=\"100%\">\n");
			String[][] params = { { "context", q.getOrDefault("cContext", "") }, { "serverBase", m_base }, { "userRights", setting("userRights") },
					{ "adminVersion", String.valueOf(m_schedule.getAdminVersion()) }, { "userID", setting("user") } };
			for (String[] param : params)
			{
				body.append("<param name=\"").append(m_config.getProperty("param." + param[0])).append("\" value=\"").append(param[1]).append("\">\n");
			}
			body.append("</applet>\n");
		}
		else
		{
			body.append("<h1>").append(page).append("</h1>\n<p><a href=\"").append(m_base).append("/scheduler/index.jsp\">Back to the calendar</a></p>\n");
		}
		send(exchange, 200, "text/html", body.append("</body></html>\n").toString());
	}

	private static long number(Map<String, String> q, String name)
	{
		String value = q.get(name);
		return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
