package mellevex.jsputil;

import mellevex.dcprocessing.PriorRetrieveConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The studies found on other servers and archives (query/retrieve), and a study's prior studies.
 */
public class PriorToolbox {

	/** the settings of the prior studies retrieved with a study */
	public static final PriorRetrieveConfig.Reader m_retrieveConfigReader = new PriorRetrieveConfig.Reader();

	/**
	 * @return whether the study found by a query is staged here: its store state is in this
	 *         server's repository
	 */
	public static boolean isStagedQR(String syui) {
		try {
			return new StoreState(syui).load();
		} catch (IMException e) {
			Helper.DEBUG("PriorToolbox.isStagedQR", Helper.throwable2String(e));
			return true;
		}
	}

	/**
	 * @return whether the study is staged here: its store state shows it processed here (a
	 *         ProcessMode other than Deleted) or a retrieve of it started (a StageState other than
	 *         None)
	 */
	public static boolean isStagedArchive(String study) {
		StoreState ss = new StoreState(study);
		try {
			ss.load();
		} catch (IMException e) {
			Helper.DEBUG("PriorToolbox.isStagedArchive", Helper.throwable2String(e));
			return true;
		}
		return !"Deleted".equals(ss.getAttribute("ProcessMode", "Deleted")) || !"None".equals(ss.getAttribute("StageState", "None"));
	}

	/**
	 * @return the settings of a table of prior studies: newest first
	 */
	public static TableParams createTableParams(IMSession session) {
		TableParams params = new TableParams();
		params.setSort(new String[] { "d_SYDT" });
		return params;
	}

	/**
	 * @param localOnly 1 for the studies of this server's database only; this server queries no
	 *            archive, so its database is all there is either way
	 * @param extraFilters more filters (none for null)
	 * @param global whether the user's global restriction is ignored
	 * @return the studies of the study's patient that pass the table's filters
	 */
	public static RelevantResult getPriorResult(IMSession session, String study, TableParams params, int localOnly, Properties extraFilters,
			boolean global) throws SQLException, IMException {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select PATID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
			ps.setString(1, study);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new IMException("Unknown study " + study);
				}
				params.setExtraFilters(extraFilters);
				params.getFilters().setProperty("PAID", "\"" + rs.getString(1) + "\"");
			}
		}
		TableDescriptor descriptor = new TableDescriptor();
		descriptor.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);
		descriptor.setTableParams(params);
		RelevantResult result = new RelevantResult(session, descriptor);
		result.setGlobal(global);
		return result;
	}

	/**
	 * Queues the AUTO_RETRIEVE child task, "&lt;cases&gt;.AutoRetrieve -s "&lt;study&gt;"", which
	 * retrieves the prior studies of the study's patient from the archives.
	 *
	 * @param ss the study's store state (not needed to queue the task)
	 */
	public static void startAutoretrieving(IMScriptContext context, String study, StoreState ss) {
		context.createChildTask("AUTO_RETRIEVE", Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".AutoRetrieve -s \"" + study + "\"", "class");
	}
}
