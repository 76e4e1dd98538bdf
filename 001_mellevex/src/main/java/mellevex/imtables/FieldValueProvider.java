package mellevex.imtables;

/**
 * A source of a record's field values, such as a table's current row.
 */
public interface FieldValueProvider {

	/**
	 * @return the field's value, null when there is none
	 */
	String getValue(String colid);

	/**
	 * @return where the record comes from: "LOCAL" for this server's database
	 */
	String getRecordSource();
}
