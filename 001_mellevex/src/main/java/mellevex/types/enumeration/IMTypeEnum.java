package mellevex.types.enumeration;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSelect;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * The base of the types whose values come from a fixed list.
 */
public abstract class IMTypeEnum extends IMType {

	/**
	 * @return the values a field of this type may hold, in the order they are offered
	 */
	public abstract String[] enumValues();

	/**
	 * @return the label of the value in a selection
	 */
	public String display(String value) {
		return displayText(value);
	}

	@Override
	public IMFilter getFilter(int maxSize) {
		return new IMFilterSelect(maxSize);
	}

	/**
	 * @return the text as the content of a JavaScript string literal
	 */
	protected String jsConvert(String s) {
		return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("<", "\\x3C");
	}

	/**
	 * @param multiple whether several values may be chosen
	 * @param withEmpty whether an empty choice comes first
	 * @return the selection qe_&lt;fname&gt; of the values under their labels, old being selected
	 */
	protected StringBuffer inputSelect(String fname, String old, String[] values, String[] labels, Properties featureFieldTab,
			boolean multiple, boolean withEmpty) {
		StringBuffer buf = new StringBuffer("<SELECT id='qe_" + fname + "' name='qe_" + fname + "'" + (multiple ? " MULTIPLE" : "") + ">\n");
		if (withEmpty) {
			buf.append(" <OPTION value=''>\n");
		}
		for (int i = 0; i < values.length; i++) {
			buf.append(" <OPTION value='").append(Helper.htmlEncode(values[i])).append('\'')
					.append(values[i].equals(old) ? " SELECTED" : "").append("> ").append(Helper.htmlEncode(labels[i])).append('\n');
		}
		return buf.append("</SELECT>\n");
	}
}
