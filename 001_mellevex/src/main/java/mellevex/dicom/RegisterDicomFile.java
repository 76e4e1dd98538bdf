package mellevex.dicom;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

/**
 * The full registration of a stored DICOM object (into the database), which the DcReg task of the
 * cases package does.
 */
public class RegisterDicomFile {

	/**
	 * Queues the DCREG child task for the object:
	 * "&lt;cases&gt;.DcReg [-r] [-d] [options] -s "&lt;study&gt;" -f "&lt;file&gt;" [-H "&lt;sender&gt;"]".
	 *
	 * @param options more options for DcReg, or null
	 * @param isReindex true (-r) when the object was stored before and is registered again
	 * @param senderId the device that sent the object, or null/"" when unknown
	 * @param isDirect true (-d) to have DcReg register at once
	 * @param fixallJob null, or the job to put the task in, e.g. "DELTA_DCREG_CHECKINTEGRITY" for
	 *            the registrations that check the study's integrity
	 * @return the task as "&lt;JobID&gt;/&lt;SubjobID&gt;/&lt;TaskID&gt;"
	 */
	public static String startDcreg(IMScriptContext context, String study, String file, String options, boolean isReindex, String senderId,
			boolean isDirect, String fixallJob) {
		StringBuilder command = new StringBuilder(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))).append(".DcReg");
		if (isReindex) {
			command.append(" -r");
		}
		if (isDirect) {
			command.append(" -d");
		}
		if (options != null) {
			command.append(' ').append(options);
		}
		command.append(" -s \"").append(study).append("\" -f \"").append(file).append('"');
		if (senderId != null && senderId.length() > 0) {
			command.append(" -H \"").append(senderId).append('"');
		}
		return context.createChildTask("DCREG", command.toString(), "class", fixallJob);
	}
}
