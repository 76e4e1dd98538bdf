package com.hs.erad.client;

import com.hs.erad.Helper;
import com.hs.erad.model.Exam;
import com.hs.erad.model.Facility;
import com.hs.erad.model.Format;
import com.hs.erad.model.Modality;
import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.Order;
import com.hs.erad.model.Procedure;
import com.hs.erad.model.Reason;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

/**
 * The client's HTTP link to the scheduling server. Its configuration (properties.config, read
 * relative to the document base) names the applet parameters (param.*), the poll frequency in
 * milliseconds, the header that reports an ended session (authHeader) and the path of each
 * server page (page.*). Request parameters are sent in the server's c* style.
 */
public class Communicator
{
	private final URL m_documentBase;
	private final Properties m_config = new Properties();

	/** Builds the model object of one table row, per model class. */
	private final Map<Class<?>, Function<Map<String, String>, Object>> m_builders = new HashMap<Class<?>, Function<Map<String, String>, Object>>();

	public Communicator(URL documentBase, String configPage) throws IOException
	{
		m_documentBase = documentBase;
		String config = Helper.readFromURL(new URL(documentBase, configPage));
		if (config == null)
		{
			throw new IOException("No configuration at " + configPage);
		}
		m_config.load(new StringReader(config));
		m_builders.put(Facility.class, Facility::new);
		m_builders.put(Reason.class, Reason::new);
		m_builders.put(Format.class, Format::new);
		m_builders.put(ModalityInterface.class, Modality::new);
		m_builders.put(Procedure.class, Procedure::new);
		m_builders.put(Exam.class, Exam::new);
		m_builders.put(Order.class, row -> new Order(row, DBModel.getInstance().getProcedure(row.get("procedureId")),
				DBModel.getInstance().getModality(row.get("modalityId"))));
	}

	public int getFrequency()
	{
		return Integer.parseInt(m_config.getProperty("frequency", "10000").trim());
	}

	public String getContextName()
	{
		return m_config.getProperty("param.context");
	}

	public String getServerBaseName()
	{
		return m_config.getProperty("param.serverBase");
	}

	public String getUserRightsName()
	{
		return m_config.getProperty("param.userRights");
	}

	public String getAdminVersionName()
	{
		return m_config.getProperty("param.adminVersion");
	}

	public String getUserIDName()
	{
		return m_config.getProperty("param.userID");
	}

	public String getAuthHeader()
	{
		return m_config.getProperty("authHeader");
	}

	/**
	 * The page's URL: the server base, the configured path and the parameters given as name,
	 * value pairs.
	 */
	private String page(String serverBase, String name, Object... params)
	{
		StringBuilder url = new StringBuilder(serverBase == null ? "" : serverBase).append(m_config.getProperty("page." + name));
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			url.append(url.indexOf("?") < 0 ? '?' : '&').append(params[i]).append('=')
				.append(URLEncoder.encode(String.valueOf(params[i + 1]), StandardCharsets.UTF_8));
		}
		return url.toString();
	}

	public String getFacilitiesPage(String serverBase, String context)
	{
		return page(serverBase, "facilities", "cContext", context);
	}

	public String getReasonsPage(String serverBase, String context)
	{
		return page(serverBase, "reasons", "cContext", context);
	}

	public String getModalitiesPage(String serverBase, String context)
	{
		return page(serverBase, "modalities", "cContext", context);
	}

	public String getProceduresPage(String serverBase, String context)
	{
		return page(serverBase, "procedures", "cContext", context);
	}

	public String getExamsPage(String serverBase, String context)
	{
		return page(serverBase, "exams", "cContext", context);
	}

	public String getFormatsPage(String serverBase, String context)
	{
		return page(serverBase, "formats", "cContext", context);
	}

	public String getOrdersPage(String serverBase, long start, long end, boolean hadUserAction, String context)
	{
		return page(serverBase, "orders", "cStart", start, "cEnd", end, "cUserAction", hadUserAction, "cContext", context);
	}

	public String getSchedulePage(String serverBase, String orderIndex, long newFacility, String newRoom, long newTime,
			long forceTimeSlot, long periodStart, long periodEnd, String context, String reason)
	{
		return page(serverBase, "schedule", "cOrder", orderIndex, "cFacility", newFacility, "cRoom", newRoom, "cTime", newTime,
				"cForceTimeSlot", forceTimeSlot, "cStart", periodStart, "cEnd", periodEnd, "cContext", context, "cReason", reason);
	}

	public String getUnschedulePage(String serverBase, String orderIndex, long originalResource, long periodStart,
			long periodEnd, String context, String reason)
	{
		return page(serverBase, "unschedule", "cOrder", orderIndex, "cModality", originalResource, "cStart", periodStart,
				"cEnd", periodEnd, "cContext", context, "cReason", reason);
	}

	/**
	 * The block's parameters are sent as they are named; the path is relative to the document
	 * base.
	 */
	public String getCreateBlockPage(Map<String, Object> blockParams, long periodStart, long periodEnd, String context)
	{
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> entry : blockParams.entrySet())
		{
			params.add(entry.getKey());
			params.add(entry.getValue());
		}
		params.addAll(List.of("cStart", periodStart, "cEnd", periodEnd, "cContext", context));
		return page("", "createblock", params.toArray());
	}

	public String getListsPage(String serverBase, String context, String list)
	{
		return page(serverBase, "lists", "cContext", context, "cList", list);
	}

	/**
	 * The schedule or unschedule page again, confirming that its warnings were accepted.
	 */
	public String rebuildSchedulingPage(String lastPage)
	{
		return lastPage + "&cConfirm=true";
	}

	public String getFilterPage(String serverBase, String context)
	{
		return page(serverBase, "filter", "cContext", context);
	}

	public String getSortPage(String serverBase, String context)
	{
		return page(serverBase, "sort", "cContext", context);
	}

	public String getListPage(String serverBase, String context)
	{
		return page(serverBase, "list", "cContext", context);
	}

	public String getLogoutPage(String serverBase)
	{
		return page(serverBase, "logout");
	}

	/**
	 * Requests the page (resolved against the document base) and parses the response.
	 */
	public Message request(String page) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(m_documentBase, page).openConnection();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
		}
		Map<String, String> headers = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
		{
			if (header.getKey() != null)
			{
				headers.put(header.getKey(), header.getValue().get(0));
			}
		}
		try (InputStream in = connection.getInputStream())
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return new Message(body.toString(StandardCharsets.UTF_8), headers);
		}
	}

	/**
	 * The builder of the model class's objects; null for a class with none.
	 */
	public Function<Map<String, String>, Object> getBuilder(Class<?> modelClass)
	{
		return m_builders.get(modelClass);
	}

	/**
	 * One object per table row of the message; empty when there are no rows or no builder.
	 */
	public Collection getAbstractValues(Message message, Function<Map<String, String>, Object> builder)
	{
		List<Object> values = new ArrayList<Object>();
		for (Map<String, String> row : builder == null ? List.<Map<String, String>>of() : message.getRows())
		{
			values.add(builder.apply(row));
		}
		return values;
	}
}
