package mellevex;

import java.util.Properties;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;

/**
 * A result of one row of the given fields ("COLID", value, ...) from the given record source, on its
 * row: the rows of the kinds of table that come from no database here.
 */
public class TestRow extends Result {

	private final Properties m_row = new Properties();
	private boolean m_read;

	public TestRow(String source, String... fieldsAndValues) {
		super(descriptor());
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			m_row.setProperty(fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
		setRecordSource(source);
		next();
	}

	/** @return a descriptor with the field dictionary and the default table properties */
	public static TableDescriptor descriptor() {
		TableDescriptor descriptor = new TableDescriptor();
		descriptor.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);
		descriptor.setTableProperties(new TableProperties());
		return descriptor;
	}

	public int countAll() { return 1; }
	public boolean generateResult() { return true; }
	protected boolean nextRow() { return !m_read && (m_read = true); }
	protected String getFieldValue(String field, String def) { return m_row.getProperty(field, def); }
	protected String[] getFieldValues(String field) { return new String[] { m_row.getProperty(field) }; }
}
