package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

/**
 * The attributes of a study (its properties besides the objects) that the servers holding it share.
 */
public class StudyAttributes {

	/**
	 * Has the device take over the study's attributes from this server: queues the
	 * SET_STUDY_PROPERTY child task "&lt;cases&gt;.SetStudyPrp [-f] -s "&lt;study&gt;" -o sync -H "&lt;device&gt;"".
	 *
	 * @param force true (-f) to send them also where the device has them already
	 */
	public static void synchronizeAttributesToDevice(IMScriptContext context, String study, String device, boolean force) {
		context.createChildTask("SET_STUDY_PROPERTY", Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".SetStudyPrp"
				+ (force ? " -f" : "") + " -s \"" + study + "\" -o sync -H \"" + device + "\"", "class");
	}
}
