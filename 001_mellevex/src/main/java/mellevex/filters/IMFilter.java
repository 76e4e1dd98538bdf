package mellevex.filters;

import java.util.Map;
import java.util.Properties;

/**
 * The form that edits the filter of one field on the filter page, and the filter string it makes
 * of the submitted form (the filter that the field's type turns into SQL).
 */
public abstract class IMFilter {

	/**
	 * The size of the form, e.g. the rows of a selection.
	 */
	protected final int m_size;

	protected IMFilter(int size) {
		m_size = size;
	}

	/**
	 * @param type the name of the field's type, null for the field's own
	 * @param filterString the current filter, null for none
	 * @param fp the field's properties; UIName is its label
	 * @return the table rows of the form
	 */
	public abstract String input(String field, String type, String filterString, Properties fp);

	/**
	 * @param parMap the request parameters of the submitted form
	 * @return the filter string, "" for no filter
	 */
	public abstract String process(String field, Map<String, String[]> parMap, Properties fp);
}
