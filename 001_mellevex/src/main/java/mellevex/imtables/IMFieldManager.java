package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.types.IMType;

import java.util.Properties;

/**
 * The field manager of a user's table page: its cells are those of the fields' types for the
 * user (IMType.displayField), e.g. links to the pages the user may open, which come back to the
 * table as it is. Their feature field tab holds the user's rights (Rights) and the page's
 * parameters (Fields, "&amp;" and the query).
 */
public class IMFieldManager extends IMBaseFieldManager {

	private final IMSession m_session;
	private final Properties m_featureFieldTab = new Properties();

	public IMFieldManager(IMSession session) {
		m_session = session;
		m_featureFieldTab.setProperty("Rights", session.regRights);
		if (session.request != null && session.request.getQueryString() != null) {
			m_featureFieldTab.setProperty("Fields", "&" + session.request.getQueryString());
		}
	}

	@Override
	public String displayField(String value, String colid, Result r) {
		return IMType.getTypeForColid(colid).displayField(value, colid, r, m_featureFieldTab, m_session);
	}
}
