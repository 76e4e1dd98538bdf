package mellevex;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import mellevex.imsession.IMEnv;
import mellevex.taskd.Taskd;

/**
 * Recreates the test database from the shipped schema and the test data set; starts the task
 * daemon the tests queue tasks for.
 */
public class TestDB {

	/**
	 * Starts the task daemon of this VM (once), with its RMI registry on a free port.
	 */
	public static void startTaskd() throws Exception {
		if (System.getProperty("RMIREGISTRY_PORT") == null) {
			System.setProperty("RMIREGISTRY_PORT", String.valueOf(freePort()));
		}
		Taskd.start();
	}

	/**
	 * @return a port of this machine that nothing listens on
	 */
	public static int freePort() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	public static void reset() throws Exception {
		reset(IMEnv.getDB());
	}

	/**
	 * Loads the schema and the test data into the database.
	 */
	public static void reset(Connection db) throws Exception {
		try (Statement st = db.createStatement()) {
			for (String file : new String[] { "/mellevex/db/schema.sql", "/db/data.sql" }) {
				try (InputStream in = TestDB.class.getResourceAsStream(file)) {
					for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\n")) {
						if (!sql.replaceAll("(?m)^--.*$", "").isBlank()) {
							st.execute(sql);
						}
					}
				}
			}
		}
	}
}
