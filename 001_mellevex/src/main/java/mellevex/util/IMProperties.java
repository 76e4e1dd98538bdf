package mellevex.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/**
 * Properties kept in the ".rec" format: one "Key: value" line per entry ("Key=value" is read too),
 * blank lines and "#" lines skipped. The native libStoreState reads and writes the same format.
 */
public class IMProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds the entries of the file; a file that cannot be read adds nothing.
	 */
	public void recRead(String path) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				int sep = line.replace('=', ':').indexOf(':');
				if (sep > 0 && !line.startsWith("#")) {
					setProperty(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
				}
			}
		} catch (IOException e) {
			Helper.DEBUG("Cannot read " + path + ": " + e.getMessage());
		}
	}

	/**
	 * Writes the entries to the file; a failure is logged.
	 */
	public void recWrite(String path) {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			for (Map.Entry<Object, Object> e : entrySet()) {
				out.write(e.getKey() + ": " + e.getValue() + "\n");
			}
		} catch (IOException e) {
			Helper.ERRORLOG("Cannot write " + path + ": " + e.getMessage());
		}
	}

	/**
	 * @return the value of key in the ".rec" file, or null
	 */
	public static String readValueFromFile(String path, String key) {
		IMProperties props = new IMProperties();
		props.recRead(path);
		return props.getProperty(key);
	}
}
