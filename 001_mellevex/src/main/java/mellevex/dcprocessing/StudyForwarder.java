package mellevex.dcprocessing;

import java.io.File;
import java.util.Arrays;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.SystemConfig;

/**
 * Sends a study's objects to another device over DICOM (dcmtk's storescu), as this system's AE
 * title. The device's DICOM address is in its settings file $CONF/&lt;device&gt;.rec: HOST, PORT
 * and AE_TITLE.
 */
public class StudyForwarder {

	/**
	 * Sends the objects (the files of the study's folder) to the device; nothing when it has none.
	 *
	 * @param reason why, for the log (e.g. "retrieve/&lt;user&gt;")
	 * @param isDirect true sends them now and waits, false queues the child task FORWARD_STUDY
	 *            that sends them
	 * @param options more storescu options, or null
	 */
	public static void forwardStudy(IMScriptContext context, String study, String device, String reason, boolean isDirect, String options)
			throws IMException {
		String[] objects = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study)).list((d, name) -> !name.startsWith("."));
		forwardObjects(context, study, objects, device, reason, isDirect, options);
	}

	/**
	 * Sends the objects (file names in the study's folder) to the device, as forwardStudy does;
	 * nothing when there are none.
	 */
	public static void forwardObjects(IMScriptContext context, String study, String[] objects, String device, String reason, boolean isDirect,
			String options) throws IMException {
		String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		if (objects == null || objects.length == 0) {
			return;
		}
		String rec = IMEnvBase.getEnv("CONF") + "/" + device + ".rec";
		String host = IMEnv.getConfigProperty(rec, "HOST"), port = IMEnv.getConfigProperty(rec, "PORT"), ae = IMEnv.getConfigProperty(rec, "AE_TITLE");
		if (host == null || port == null || ae == null) {
			throw new IMException("No DICOM address (HOST, PORT, AE_TITLE) in " + rec);
		}
		StringBuilder line = new StringBuilder("storescu -aet ").append(quote(new SystemConfig().getAETitle())).append(" -aec ").append(quote(ae));
		if (options != null) {
			line.append(' ').append(options);
		}
		line.append(' ').append(quote(host)).append(' ').append(quote(port));
		Arrays.sort(objects);
		for (String object : objects) {
			line.append(' ').append(quote(dir + "/" + object));
		}
		Helper.DEBUG("StudyForwarder", "forwards " + study + " to " + device + " [" + reason + "]");
		if (isDirect) {
			Helper.runCommand(new String[] { "sh", "-c", line.toString() });
		} else {
			context.createChildTask("FORWARD_STUDY", line.toString(), "sh");
		}
	}

	private static String quote(String word) {
		return "'" + word.replace("'", "'\\''") + "'";
	}
}
