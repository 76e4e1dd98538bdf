package mellevex.http;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Calls a static method on another server of the hierarchy, as RMI would. The call travels
 * Java-serialized over HTTP(S) to that server's /rmi (this servlet; the PROTOCOL and HOSTNAME of
 * its row in the devices table, the port of the setting HTTP_PORT or HTTPS_PORT), which calls the
 * method there with the call's context before the arguments and sends back the result, or the
 * exception. Only the servers of the devices table (their HOST) may call, only methods whose first
 * parameter is the context, and only this project's and Java's basic classes travel.
 */
public class RMISubstitute extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final ObjectInputFilter CLASSES = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;mellevex.**;!*");

	/**
	 * The context of a call: the servers it passed, the caller first.
	 */
	public static class RMIContext implements Serializable {
		private static final long serialVersionUID = 1L;
		public final List<String> m_devices = new ArrayList<String>();
	}

	private static Object read(InputStream in) throws IOException, ClassNotFoundException {
		try (ObjectInputStream ois = new ObjectInputStream(in)) {
			ois.setObjectInputFilter(CLASSES);
			return ois.readObject();
		}
	}

	/**
	 * @param args the arguments after the context
	 * @return the method's result on the device
	 */
	public static Object invokeThere(RMIContext ctx, String device, Class<?> cls, String method, Object[] args)
			throws SQLException, IOException, InterruptedException, IMException, ClassNotFoundException {
		RMIContext context = ctx == null ? new RMIContext() : ctx;
		if (context.m_devices.contains(DotcomConfig.selfId())) {
			throw new IMException("The call of " + method + " came back to " + DotcomConfig.selfId() + " through " + context.m_devices);
		}
		context.m_devices.add(DotcomConfig.selfId());
		URL url;
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOSTNAME, PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?")) {
			ps.setString(1, device);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new IMException("Unknown device " + device);
				}
				boolean https = "S".equals(rs.getString("PROTOCOL"));
				String port = IMEnvBase.getEnv(https ? "HTTPS_PORT" : "HTTP_PORT");
				url = new URL((https ? "https://" : "http://") + rs.getString("HOSTNAME") + (port == null ? "" : ":" + port) + "/rmi");
			}
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
			out.writeObject(new Object[] { context, cls.getName(), method, args });
		}
		Object result = read(connection.getInputStream());
		if (result instanceof Throwable) {
			throw new IMException("The call of " + method + " on " + device + " failed: " + result);
		}
		return result;
	}

	/**
	 * Runs the call of another server.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Object result;
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select ID from " + IMEnvBase.getEnv("TARGETTBL") + " where TYPE<>'D' AND HOST=?")) {
			ps.setString(1, request.getRemoteAddr());
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
			}
			Object[] call = (Object[]) read(request.getInputStream());
			Object[] args = (Object[]) call[3];
			Object[] all = new Object[args.length + 1];
			all[0] = call[0];
			System.arraycopy(args, 0, all, 1, args.length);
			result = new NoSuchMethodException(call[1] + "." + call[2]);
			for (Method m : Class.forName((String) call[1]).getMethods()) {
				if (m.getName().equals(call[2]) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == all.length
						&& m.getParameterTypes()[0] == RMIContext.class) {
					result = m.invoke(null, all);
					break;
				}
			}
		} catch (InvocationTargetException e) {
			result = e.getCause();
		} catch (Exception e) {
			result = e;
		}
		response.setContentType("application/octet-stream");
		try (ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream())) {
			out.writeObject(result);
		}
	}
}
