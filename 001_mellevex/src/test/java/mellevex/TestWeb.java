package mellevex;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application of src/main/webapp in a servlet container of this JVM, on 127.0.0.1, with
 * the test users of stubs/realm.properties; its pages use this JVM's classes.
 */
public class TestWeb {

	private static WebAppContext s_app;
	private static String s_base;

	/**
	 * @return the running web application, started on first use (on the port of the system
	 *         property TestWeb.port, else a free one)
	 */
	public static synchronized WebAppContext start() throws Exception {
		if (s_app == null) {
			Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("TestWeb.port", 0)));
			WebAppContext app = new WebAppContext("src/main/webapp", "/");
			app.setParentLoaderPriority(true);
			app.setAttribute("org.eclipse.jetty.containerInitializers",
					List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
			app.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
			app.addBean(new ServletContainerInitializersStarter(app), true);
			app.getSecurityHandler().setLoginService(new HashLoginService("mellevex", "../stubs/realm.properties"));
			server.setHandler(app);
			server.start();
			s_base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			s_app = app;
		}
		return s_app;
	}

	/**
	 * @return the page's document after its scripts ran, as headless Chromium shows it to the test
	 *         user (password = login)
	 */
	public static String dom(String login, String path) throws Exception {
		start();
		Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--user-data-dir=target/chromium", "--dump-dom",
				s_base.replace("://", "://" + login + ":" + login + "@") + path).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String dom = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		chromium.waitFor();
		return dom;
	}

	/**
	 * A browser signed in as a test user (password = login); it keeps its session.
	 */
	public static class Browser {
		private final HttpClient m_client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		private final String m_auth;

		public Browser(String login) throws Exception {
			start();
			m_auth = login == null ? null
					: "Basic " + Base64.getEncoder().encodeToString((login + ":" + login).getBytes(StandardCharsets.UTF_8));
		}

		public HttpResponse<String> get(String path) throws Exception {
			return send(HttpRequest.newBuilder(URI.create(s_base + path)));
		}

		public HttpResponse<String> post(String path, String form) throws Exception {
			return send(HttpRequest.newBuilder(URI.create(s_base + path)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form)));
		}

		/**
		 * Posts a multipart form: the file field with the file's name and content, then the fields
		 * as name, value pairs.
		 */
		public HttpResponse<String> upload(String path, String fileField, String fileName, String content, String... fields) throws Exception {
			StringBuilder body = new StringBuilder("--B\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n");
			for (int i = 0; i < fields.length; i += 2) {
				body.append("--B\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
			}
			return send(HttpRequest.newBuilder(URI.create(s_base + path)).header("Content-Type", "multipart/form-data; boundary=B")
					.POST(HttpRequest.BodyPublishers.ofString(body.append("--B--\r\n").toString())));
		}

		private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
			if (m_auth != null) {
				request.header("Authorization", m_auth);
			}
			return m_client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}
	}
}
