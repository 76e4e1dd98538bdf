package cases;

import java.util.Properties;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

/**
 * The local archive's get task "&lt;$ARCHIVE_HOME&gt;.Get -s &lt;study&gt;": gets the study back from this
 * server's archive, the query/retrieve device named ExternalRetrieve in this server's archive
 * settings ($CONF/&lt;self&gt;.rec), with a C-MOVE to this server ($QR_HOME/retrieve.sh). The objects
 * come in through the DICOM receiver. retrieve.sh releases the retrieve's reference
 * archive_@&lt;self&gt;_get on the study's folder when it has finished.
 */
public class Get extends IMScript {

	@Override
	protected boolean parseArguments(String[] argv, Properties props) {
		GetOpt go = new GetOpt(argv, "s:");
		for (String c = go.getNextOption(); c != null; c = go.getNextOption()) {
			if ("s".equals(c)) {
				props.setProperty("study", go.getArgument());
			}
		}
		return go.getError() == 0 && props.getProperty("study") != null;
	}

	/**
	 * @return 0 when the archive sent the study, 125 when this server has no archive, else the
	 *         exit code of retrieve.sh (3 when the archive moved nothing)
	 */
	@Override
	protected int runCommand(Properties props, int cyclecount, IMScriptContext context) {
		DotcomDevice self;
		String archive;
		try {
			self = DotcomConfig.selfDevice();
			archive = self.getArchiveSettings().getProperty("ExternalRetrieve");
		} catch (IMException e) {
			Helper.ERRORLOG("Get", e.getMessage());
			return 125;
		}
		if (archive == null) {
			Helper.ERRORLOG("Get", "This server has no archive (ExternalRetrieve)");
			return 125;
		}
		RunCommandResult r = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("QR_HOME") + "/retrieve.sh", "-h", archive, "-d", "SELF", "-s",
				props.getProperty("study"), "-r", "archive_@" + self.getId() + "_get" }, null);
		if (r.getExitCode() != 0) {
			Helper.ERRORLOG("Get", r.getOutput() + r.getError());
		}
		return r.getExitCode();
	}

	@Override
	protected String getProperty(String key, Properties props) {
		return "1PST".equals(key) ? props.getProperty("study") : super.getProperty(key, props);
	}
}
