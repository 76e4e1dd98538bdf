package mellevex.taskd;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mellevex.util.DrWatson;

/**
 * The base of the tasks the task daemon runs in its own VM: a task line "pkg.Class args..." of
 * type "class". The daemon creates the script, hands parseArguments the arguments of the line and
 * an empty Properties, calls runCommand until it returns 0 or has failed TASKD_MAX_RETRIES times
 * (the same script and Properties for every try), and then cleanup.
 */
public abstract class IMScript {

	/**
	 * @return false when the arguments cannot be run: the task then fails at once
	 */
	protected abstract boolean parseArguments(String[] argv, Properties props);

	/**
	 * @param cyclecount how often this task was tried before
	 * @return 0 when done; any other code has the daemon try again later
	 */
	protected abstract int runCommand(Properties props, int cyclecount, IMScriptContext context);

	/**
	 * Called once the task has succeeded or finally failed.
	 */
	protected void cleanup(Properties props) {
	}

	/**
	 * @return the text the daemon logs when it runs the task
	 */
	protected String toPrintString(Properties props) {
		return getClass().getName() + " " + props;
	}

	/**
	 * @param retries how often the task has failed
	 * @param execstatus the code of the failed try, or -1 when the task finally failed
	 * @return the alert to log, or null
	 */
	protected DrWatson getWatsonMessage(Properties props, int retries, int execstatus) {
		return null;
	}

	/**
	 * @return the name the task tables show for the task
	 */
	protected String getDisplayName(Properties props) {
		return getClass().getSimpleName();
	}

	/**
	 * @param key a column of the task table, e.g. "1PST" (the study) or "1PPE" (the peer)
	 * @return the task's value of it
	 */
	protected String getProperty(String key, Properties props) {
		return props.getProperty(key);
	}

	/**
	 * @return the resources the task holds while it runs (see Taskd for their limits)
	 */
	protected List<String> getResources(Properties props) {
		return new ArrayList<String>();
	}
}
