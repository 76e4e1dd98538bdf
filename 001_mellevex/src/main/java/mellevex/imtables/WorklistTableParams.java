package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.TableParams;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.IMProperties;

import java.util.Properties;

/**
 * The settings of a user's worklist (list type 0): those the request names, else those of the
 * user's default worklist ".default" with the request's changes, else the page's defaults.
 */
public class WorklistTableParams extends TableParams {

	public WorklistTableParams(IMRequest request, String profileUser) {
		super(request);
		if (request.getListDescriptor().getListName() == null) {
			IMProperties defaults = readList(0, profileUser, ".default");
			if (defaults != null) {
				apply(defaults, "");
				apply(m_params, "c");
			}
		}
	}

	/**
	 * The settings of a table page other than the worklist: those the request names (setDefaults
	 * adds the page's own).
	 */
	public WorklistTableParams(IMSession session, String profileUser, boolean isAdmin, boolean isRegisteredViewer) {
		super(session.imRequest);
	}

	/**
	 * When the request names no list, takes the page's default settings (the keys "&lt;page&gt;.Fields",
	 * ".Sort", ".PageSize" …) of $CONF/tables.rec over $CASES_HOME/cfg/tables.rec, with the
	 * request's changes.
	 */
	public void setDefaults(String jspURL, IMSession session) {
		if (session.imRequest.getListDescriptor().getListName() == null) {
			String file = "/tables.rec";
			apply(new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + file, IMEnvBase.getEnv("CASES_HOME") + "/cfg" + file).getProperties(), jspURL + ".");
			apply(m_params, "c");
		}
	}

	/**
	 * Sets the fields, whatever the request and the list set.
	 */
	public void setFieldsDirectly(String[] fields) {
		m_fields = fields;
	}

	/**
	 * Sets the fields when neither the request nor a list sets them.
	 */
	public void setDefaultFields(String[] fields) {
		if (m_fields == null) {
			m_fields = fields;
		}
	}

	/**
	 * Sets the filters of the fields that neither the request nor a list filters.
	 */
	public void setDefaultFilters(Properties filters) {
		for (String field : filters.stringPropertyNames()) {
			if (!m_filters.containsKey(field)) {
				m_filters.setProperty(field, filters.getProperty(field));
			}
		}
	}
}
