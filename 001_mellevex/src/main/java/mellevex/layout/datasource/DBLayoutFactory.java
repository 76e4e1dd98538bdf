package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;

/**
 * The database data sources and field managers of the layout types (LayoutDescriptor).
 */
public class DBLayoutFactory {

	/** the studies table ($STUDYTBL) */
	public static final String studyTable = IMEnvBase.getEnv("STUDYTBL");

	/**
	 * @return a data source over the layout type's tables (LayoutDescriptor), its records still to
	 *         be set
	 */
	public static DBLayoutDataSource getDefaultDBLDS(IMSession session, String layoutType) {
		return new DBLayoutDataSource(session, null, LayoutDescriptor.getLD4LayoutType(layoutType).m_tables, null, null, layoutType);
	}

	/**
	 * @param session the user's session, may be null
	 * @return the field manager of the layout type's fields, null when the type has no database
	 *         data source
	 */
	public static IMBaseFieldManager getDefaultFieldManager(IMSession session, String layoutType) {
		return LayoutDescriptor.getLD4LayoutType(layoutType) == null ? null : IMBaseFieldManager.DEFAULTFIELDMANAGER;
	}
}
