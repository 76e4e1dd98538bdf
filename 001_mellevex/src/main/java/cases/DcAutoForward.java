package cases;

import java.util.List;
import java.util.Properties;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.exception.IMException;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

/**
 * The automatic forward that StorescpReg queues for a stored object:
 * "cases.DcAutoForward [-E] -f &lt;file&gt; -s &lt;study&gt; -H &lt;sender&gt;". It sends the object of the
 * study's folder to each device of the study's StagedDevices (the servers that asked for the study)
 * but the sender, as StudyForwarder sends studies (the task FORWARD_STUDY, with storescu). -E (an
 * edited object) changes nothing here. When it has finished, it releases the object's reference
 * "autofwd", which StorescpReg took for it.
 */
public class DcAutoForward extends IMScript {

	@Override
	protected boolean parseArguments(String[] argv, Properties props) {
		GetOpt go = new GetOpt(argv, "Ef:s:H:");
		for (String c = go.getNextOption(); c != null; c = go.getNextOption()) {
			if ("f".equals(c) || "s".equals(c) || "H".equals(c)) {
				props.setProperty(c, go.getArgument());
			}
		}
		return go.getError() == 0 && props.getProperty("s") != null && props.getProperty("f") != null;
	}

	/**
	 * @return 0 when the forwards are queued, 1 when the study's store state cannot be read or a
	 *         device has no DICOM address
	 */
	@Override
	protected int runCommand(Properties props, int cyclecount, IMScriptContext context) {
		String study = props.getProperty("s"), file = props.getProperty("f");
		StoreState ss = new StoreState(study);
		try {
			ss.load();
			for (String device : ss.getStagedDevices()) {
				if (!device.equals(props.getProperty("H"))) {
					StudyForwarder.forwardObjects(context, study, new String[] { file }, device, "autoforward", false, null);
				}
			}
		} catch (IMException e) {
			Helper.ERRORLOG("DcAutoForward", study + "/" + file + ": " + e.getMessage());
			return 1;
		}
		return 0;
	}

	@Override
	protected void cleanup(Properties props) {
		ReferenceCounter.removeReference("OBJECTFILE", props.getProperty("s") + "/" + props.getProperty("f"), "autofwd");
	}

	/**
	 * @return the network, which the limits of the task daemon can throttle
	 */
	@Override
	protected List<String> getResources(Properties props) {
		return List.of("System.NET");
	}

	@Override
	protected String getProperty(String key, Properties props) {
		return "1PST".equals(key) ? props.getProperty("s") : super.getProperty(key, props);
	}
}
