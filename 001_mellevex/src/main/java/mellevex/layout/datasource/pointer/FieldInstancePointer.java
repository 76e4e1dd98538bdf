package mellevex.layout.datasource.pointer;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A field of one record: table, field and the values of the record's ID fields. Its form input
 * name "fip:&lt;table&gt;:&lt;row ID&gt;:&lt;field&gt;" carries all three, each part URL-encoded
 * and the ID values joined with ",".
 */
public class FieldInstancePointer extends FieldPointer {

	private static final long serialVersionUID = 1L;

	private static final String PREFIX = "fip:";

	public final List<String> m_rowID;

	public FieldInstancePointer(FieldPointer fp, List<String> rowID) {
		super(fp.m_source, fp.m_sfieldID);
		m_rowID = rowID;
	}

	/**
	 * @return the ID values as one record key (the values URL-encoded, joined with ",")
	 */
	public static String encode(List<String> rowID) {
		List<String> parts = new ArrayList<String>();
		for (String value : rowID) {
			parts.add(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
		}
		return String.join(",", parts);
	}

	public static List<String> decode(String recKey) {
		List<String> rowID = new ArrayList<String>();
		for (String part : recKey.split(",", -1)) {
			rowID.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
		}
		return rowID;
	}

	public String composeFormInputName() {
		return PREFIX + URLEncoder.encode(m_source.m_stable, StandardCharsets.UTF_8) + ":" + encode(m_rowID) + ":"
				+ URLEncoder.encode(m_sfieldID, StandardCharsets.UTF_8);
	}

	/**
	 * @return the pointer that the form input name stands for, null for another name
	 */
	public static FieldInstancePointer decomposeFormInputName(String name) {
		String[] parts = name.split(":", -1);
		if (!name.startsWith(PREFIX) || parts.length != 4) {
			return null;
		}
		return new FieldInstancePointer(new FieldPointer(URLDecoder.decode(parts[1], StandardCharsets.UTF_8),
				URLDecoder.decode(parts[3], StandardCharsets.UTF_8)), decode(parts[2]));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FieldInstancePointer && Objects.equals(m_sfieldID, ((FieldInstancePointer) o).m_sfieldID)
				&& Objects.equals(m_source == null ? null : m_source.m_stable,
						((FieldInstancePointer) o).m_source == null ? null : ((FieldInstancePointer) o).m_source.m_stable)
				&& Objects.equals(m_rowID, ((FieldInstancePointer) o).m_rowID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_sfieldID, m_rowID);
	}

	@Override
	public String toString() {
		return super.toString() + m_rowID;
	}
}
