package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.StoreState;

/**
 * The prior studies of a study: the earlier studies of its patient.
 */
public class PriorToolbox {

	/**
	 * Queues the AUTO_RETRIEVE child task, "&lt;cases&gt;.AutoRetrieve -s "&lt;study&gt;"", which
	 * retrieves the study's priors from the archives.
	 *
	 * @param ss the study's store state (not needed to queue the task)
	 */
	public static void startAutoretrieving(IMScriptContext context, String study, StoreState ss) {
		context.createChildTask("AUTO_RETRIEVE", Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".AutoRetrieve -s \"" + study + "\"", "class");
	}
}
