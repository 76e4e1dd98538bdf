package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.StoreState;

/**
 * The studies found on other servers and archives (query/retrieve).
 */
public class PriorToolbox {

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
	 * Queues the AUTO_RETRIEVE child task, "&lt;cases&gt;.AutoRetrieve -s "&lt;study&gt;"", which
	 * retrieves the prior studies of the study's patient from the archives.
	 *
	 * @param ss the study's store state (not needed to queue the task)
	 */
	public static void startAutoretrieving(IMScriptContext context, String study, StoreState ss) {
		context.createChildTask("AUTO_RETRIEVE", Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".AutoRetrieve -s \"" + study + "\"", "class");
	}
}
