/*
 * Builds a multiple-choice list of an enumeration type's values and turns the submitted choices
 * into a filter string joined by "; ", each wrapped in "*" once setNonStrict was called; input
 * marks the options already in the current filter.
 */
package mellevex.filters;

import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeEnum;
import mellevex.util.Helper;

import java.util.Map;
import java.util.Properties;

/**
 * A filter chosen from the values of an enumeration type: a field matches any chosen value, or,
 * when not strict, any text containing one.
 */
public class IMFilterSelect extends IMFilter {

	private boolean m_strict = true;

	public IMFilterSelect(int maxSize) {
		super(maxSize);
	}

	public void setNonStrict() {
		m_strict = false;
	}

	@Override
	public String input(String field, String type, String filterString, Properties fp) {
		IMTypeEnum enumType = (IMTypeEnum) IMType.getTypeFor(field, type);
		// Replaces each ';' (with its spaces) and each '*' with ';' and frames the text with ';',
		// so only whole values match: "a; b" becomes ";a;b;", which contains ";a;" but not ";ab;".
		String chosen = filterString == null ? "" : ";" + filterString.replaceAll("\\s*;\\s*|\\*", ";") + ";";
		StringBuilder input = new StringBuilder("\n<TR><TD class=BgContrast>&nbsp;&nbsp;" + Helper.htmlEncode(fp.getProperty("UIName"), true)
				+ " </TD>\n  <TD class=BgShadow colspan=3><SELECT name=\"f" + field + "sel\" MULTIPLE size=" + m_size + ">\n");
		for (String value : enumType.enumValues()) {
			input.append("    <OPTION value=\"" + Helper.htmlEncode(value) + "\"" + (chosen.contains(";" + value + ";") ? " SELECTED>" : ">")
					+ Helper.htmlEncode(enumType.display(value)) + "\n");
		}
		return input.append("  </SELECT></TD></TR>\n").toString();
	}

	@Override
	public String process(String field, Map<String, String[]> parMap, Properties fp) {
		String[] values = parMap.get("f" + field + "sel");
		if (values == null) {
			return "";
		}
		// Cloned so that the "*" wrapping does not change the request's own array.
		String[] filter = values.clone();
		if (!m_strict) {
			for (int i = 0; i < filter.length; i++) {
				filter[i] = "*" + values[i] + "*";
			}
		}
		return String.join("; ", filter);
	}
}
