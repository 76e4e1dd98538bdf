package mellevex.tables;

import java.util.Properties;

/**
 * What a table needs to know of its fields (column IDs): their tables and header names, whether
 * they may be sorted and filtered, and how their values and filters are shown.
 */
public interface FieldManager {

	/**
	 * @return the table that holds the field, null when the field is not one of this manager's
	 */
	String getTableName(String field);

	String getHeaderName(String field);

	boolean isSortable(String field);

	boolean isFilterable(String field);

	/**
	 * @return the filter as its column header shows it (HTML): "!" first when it is negated, its
	 *         alternatives separated by "; ", an empty alternative left empty
	 */
	String displayFilter(String filter, String field);

	/**
	 * @return the field's value as plain text in the row r (may be null)
	 */
	String displayText(String value, String field, Result r, Properties featureFieldTab);

	/**
	 * @return the field's value as the HTML of its cell in the row r
	 */
	String displayField(String value, String field, Result r);
}
