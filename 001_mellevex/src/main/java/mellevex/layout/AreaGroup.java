/*
 * Builds an HTML table from the group's children. getNonXmlEditingHtml opens the table and adds a
 * title row when one is set. It then calls getRowsHtml once, or once per row of the source when
 * repeat is "true", moving the data source's repeat pointer before each pass so the children read
 * that row. getRowsHtml puts each child's HTML in its own cell, laid out by the orientation.
 * checkProperties makes repeat depend on a source being set.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A group of parts laid out as a table, one part per row ("vertical") or side by side
 * ("horizontal"), under an optional title. Its "source" ("[dsn:]table") is the data source of
 * the fields inside; with repeat="true" the parts are rendered once per row of that source.
 */
public class AreaGroup extends LayoutPart {
	public static final String TAG = "areagroup";

	private static final Map<String, Object> VALIDPROPS = new HashMap<>();
	private static final List<String> PROPSLIST = List.of("id", "parttype", "orientation", "title", "source", "repeat");

	static {
		VALIDPROPS.put("id", "");
		VALIDPROPS.put("parttype", Set.of("normal", "editonly", "viewonly"));
		VALIDPROPS.put("orientation", Set.of("vertical", "horizontal"));
		VALIDPROPS.put("title", "");
		VALIDPROPS.put("source", "");
		VALIDPROPS.put("repeat", Set.of("true", "false"));
	}

	public AreaGroup(LayoutPart lpParent) {
		super(lpParent, VALIDPROPS);
	}

	public void checkProperties() throws IMException {
		super.checkProperties();
		// A repeating group needs a source, because the repeat loop takes its row count and
		// pointer from getSourcePointer.
		if ("true".equals(getProperty("repeat"))) checkMandatoryProperty("source");
	}

	public String getPropertiesForm(String sPrefix, IMSession imSession) {
		return getPropertiesForm(sPrefix, imSession, VALIDPROPS, PROPSLIST, null);
	}

	public String getNonXmlEditingHtml(String sPrefix, OperatingMode opMode, LayoutDataSource ds, String sRenderID) {
		String sIn = indent(sPrefix);
		boolean bHorizontal = "horizontal".equals(getProperty("orientation"));
		StringBuilder sb = new StringBuilder(sPrefix + "<table class=\"AreaGroup\" id=\"" + Helper.htmlEncode(getID()) + "\">\n");
		if (getProperty("title") != null) {
			// In a horizontal group the title spans one column per child; with 3 children it gets
			// colspan=3. Children that later render empty are still counted.
			sb.append(sIn + "<tr><td class=\"subtitle\" colspan=" + (bHorizontal ? getChildren().size() : 1) + ">"
					+ Helper.htmlEncode(getProperty("title")) + "</td></tr>\n");
		}
		if ("true".equals(getProperty("repeat"))) {
			SourcePointer sp = getSourcePointer();
			for (int i = 0; i < ds.getRepeatCount(sp); ++i) {
				// Moving the pointer before rendering makes the children's fields read row i; the
				// pointer is left on the last row afterwards.
				ds.setRepeatPointer(sp, i);
				sb.append(getRowsHtml(sIn, bHorizontal, opMode, ds, sRenderID));
			}
		} else {
			sb.append(getRowsHtml(sIn, bHorizontal, opMode, ds, sRenderID));
		}
		return sb.append(sPrefix + "</table>\n").toString();
	}

	private String getRowsHtml(String sPrefix, boolean bHorizontal, OperatingMode opMode, LayoutDataSource ds, String sRenderID) {
		String sIn = indent(sPrefix);
		StringBuilder sb = new StringBuilder();
		// A horizontal group puts all cells in one shared row, while a vertical group gives each
		// child its own row.
		if (bHorizontal) sb.append(sPrefix + "<tr>\n");
		for (LayoutPart child : getChildren()) {
			String sChild = child.getHtml(indent(sIn), opMode, ds, sRenderID);
			// Skipping empty output avoids an empty cell or row for a child that renders nothing.
			if (sChild.isEmpty()) continue;
			sb.append((bHorizontal ? sIn : sPrefix + "<tr>") + "<td>\n" + sChild + sIn + "</td>" + (bHorizontal ? "\n" : "</tr>\n"));
		}
		if (bHorizontal) sb.append(sPrefix + "</tr>\n");
		return sb.toString();
	}
}
