package mellevex.taskd;

import java.io.Serializable;

/**
 * The IDs of a job, sub-job or task of the task daemon; null stands for "the whole".
 */
public class TaskIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String m_jobID;
	public final String m_subjobID;
	public final String m_taskID;

	public TaskIdentifier(String jobID, String subjobID, String taskID) {
		m_jobID = jobID;
		m_subjobID = subjobID;
		m_taskID = taskID;
	}
}
