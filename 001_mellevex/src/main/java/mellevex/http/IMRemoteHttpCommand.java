package mellevex.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;

/**
 * A request of this server to a page of another server. This server signs in there with its ID
 * (DotcomConfig.selfId()) and the password $DOTCOM_PASSWORD.
 */
public class IMRemoteHttpCommand {

	private final URL m_url;
	private int m_timeout;

	/**
	 * @param port the port, or -1 for the scheme's default
	 * @param page the path of the page, with its query
	 */
	public IMRemoteHttpCommand(String scheme, String host, int port, String page) throws IOException {
		m_url = new URL(scheme, host, port, page);
	}

	/**
	 * @param ms how long to wait for the connection and for the answer (0: no limit)
	 */
	public void setTimeout(long ms) {
		m_timeout = (int) ms;
	}

	/**
	 * Sends the request and waits for the answer. When the server cannot be reached, the code is 0
	 * and the message the reason.
	 *
	 * @param body the body to post, or null for a GET
	 * @param inInfo sent as request headers (e.g. the job context), or null
	 * @param out receives HTTP_RESPONSE_CODE and HTTP_RESPONSE_MESSAGE (the answer's text)
	 */
	public void call(byte[] body, Properties inInfo, Properties out) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) m_url.openConnection();
		conn.setConnectTimeout(m_timeout);
		conn.setReadTimeout(m_timeout);
		String login = DotcomConfig.selfId() + ":" + IMEnvBase.getEnv("DOTCOM_PASSWORD");
		conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
		if (inInfo != null) {
			for (String key : inInfo.stringPropertyNames()) {
				conn.setRequestProperty(key, inInfo.getProperty(key));
			}
		}
		int code = 0;
		String message;
		try {
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				try (OutputStream os = conn.getOutputStream()) {
					os.write(body);
				}
			}
			code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			message = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			message = e.toString();
		} finally {
			conn.disconnect();
		}
		out.setProperty("HTTP_RESPONSE_CODE", String.valueOf(code));
		out.setProperty("HTTP_RESPONSE_MESSAGE", message);
	}
}
