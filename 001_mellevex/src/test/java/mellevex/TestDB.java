package mellevex;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;

import mellevex.imsession.IMEnv;

/**
 * Recreates the test database from the shipped schema and the test data set.
 */
public class TestDB {

	public static void reset() throws Exception {
		try (Statement st = IMEnv.getDB().createStatement()) {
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
