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
	 * @param session the user's session, may be null
	 * @return the field manager of the layout type's fields, null when the type has no database
	 *         data source
	 */
	public static IMBaseFieldManager getDefaultFieldManager(IMSession session, String layoutType) {
		return LayoutDescriptor.getLD4LayoutType(layoutType) == null ? null : IMBaseFieldManager.DEFAULTFIELDMANAGER;
	}
}
