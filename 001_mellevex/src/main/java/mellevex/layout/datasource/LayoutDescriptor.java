package mellevex.layout.datasource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the database data source of a layout type reads: its tables, the first the main table and
 * the others joined to it through their common fields (mellevex/db/fields.conf), and whether the
 * joins are strict (only common fields that are a table's ID join).
 */
public class LayoutDescriptor {

	private static final Map<String, LayoutDescriptor> DESCRIPTORS = new HashMap<String, LayoutDescriptor>();

	static {
		// a study with its objects
		DESCRIPTORS.put("pacsStudy", new LayoutDescriptor(false, DBLayoutFactory.studyTable, "objects"));
	}

	public final boolean m_bStrict;
	public final List<String> m_tables;

	private LayoutDescriptor(boolean strict, String... tables) {
		m_bStrict = strict;
		m_tables = Arrays.asList(tables);
	}

	/**
	 * @return the descriptor of the layout type, null for an unknown or null type
	 */
	public static LayoutDescriptor getLD4LayoutType(String layoutType) {
		return layoutType == null ? null : DESCRIPTORS.get(layoutType);
	}
}
