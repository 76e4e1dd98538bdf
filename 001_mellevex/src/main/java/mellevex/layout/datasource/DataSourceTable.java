package mellevex.layout.datasource;

import mellevex.layout.datasource.pointer.SourcePointer;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a container data source's model: the tables whose rows it depends on (its bases)
 * and the tables that depend on its rows.
 */
public class DataSourceTable {

	public final SourcePointer m_source;
	public final List<DataSourceTable> m_bases = new ArrayList<DataSourceTable>();
	public final List<DataSourceTable> m_dependants = new ArrayList<DataSourceTable>();

	public DataSourceTable(SourcePointer source) {
		m_source = source;
	}
}
