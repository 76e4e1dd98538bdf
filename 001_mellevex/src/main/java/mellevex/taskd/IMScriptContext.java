package mellevex.taskd;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The job context a task runs in, through which it queues child tasks. A child joins the job of
 * the running task, in the sub-job "<the task's sub-job>.<child ID>" (the ID set with
 * setChildID, else the child's name). A context with no running task (new IMScriptContext())
 * opens a new job, named after its first child, for the children it queues.
 */
public class IMScriptContext {

	private String m_jobID;
	private final String m_subjobID;
	private final String m_taskID;
	private final String m_user;
	private final Map<String, Integer> m_childIDs = new HashMap<String, Integer>();

	public IMScriptContext() {
		this(null, null, null, System.getProperty("user.name"));
	}

	IMScriptContext(String jobID, String subjobID, String taskID, String user) {
		m_jobID = jobID;
		m_subjobID = subjobID;
		m_taskID = taskID;
		m_user = user;
	}

	public void setChildID(String childName, int id) {
		m_childIDs.put(childName, id);
	}

	public String createChildTask(String childName, String command, String type) {
		return createChildTask(childName, command, type, null);
	}

	/**
	 * Queues a task.
	 *
	 * @param command "pkg.Class args..." for type "class", a shell line for type "sh"
	 * @param destParent null, or the name of the job to put the task in (opened when there is
	 *            none), so that the tasks of one kind share a job and its priority
	 * @return the task as "<JobID>/<SubjobID>/<TaskID>"
	 */
	public String createChildTask(String childName, String command, String type, String destParent) {
		Integer id = m_childIDs.get(childName);
		String subjob = id != null ? id.toString() : childName;
		try {
			String job = m_jobID;
			if (destParent != null) {
				job = Taskd.findJob(destParent);
			} else if (m_subjobID != null) {
				subjob = m_subjobID + "." + subjob;
			}
			String jobName = destParent != null ? destParent : childName;
			if (job == null) {
				job = Taskd.createJob(jobName, m_user);
				if (destParent == null) {
					m_jobID = job;
				}
			}
			return Taskd.createTask(job, jobName, subjob, childName, command, type, m_user);
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot queue the task " + command, e);
		}
	}

	/**
	 * Puts the IDs of the job, sub-job and task of this context (those it has) into props, under
	 * the task table's columns 1JID, 1SID and 1TID.
	 */
	public void addJobContextTo(Properties props) {
		String[] keys = { "1JID", "1SID", "1TID" };
		String[] ids = { m_jobID, m_subjobID, m_taskID };
		for (int i = 0; i < keys.length; i++) {
			if (ids[i] != null) {
				props.setProperty(keys[i], ids[i]);
			}
		}
	}
}
