package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.tables.TableParams;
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
