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

	public void recRead(String path) throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				int sep = line.replace('=', ':').indexOf(':');
				if (sep > 0 && !line.startsWith("#")) {
					setProperty(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
				}
			}
		}
	}

	public void recWrite(String path) throws IOException {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			for (Map.Entry<Object, Object> e : entrySet()) {
				out.write(e.getKey() + ": " + e.getValue() + "\n");
			}
		}
	}
}
