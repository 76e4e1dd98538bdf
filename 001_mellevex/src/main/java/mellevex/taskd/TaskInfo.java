package mellevex.taskd;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * What the task daemon serves over RMI (registry 127.0.0.1:$RMIREGISTRY_PORT, name
 * "EradTaskInfo"). An entry is a job, a sub-job of it or a task of that, named by its IDs; a null
 * subjobID or taskID takes the whole job or sub-job. A running task is neither suspended nor
 * scheduled; deleting it drops its row and lets it end.
 */
public interface TaskInfo extends Remote {

	/**
	 * @return the tasks of the job or sub-job (all of them for a null jobID), the most urgent first
	 */
	List<TaskIdentifier> list(String jobID, String subjobID) throws RemoteException;

	/**
	 * Sets the relative priority of the entry; the lower the priority, the sooner its tasks run.
	 */
	void changeRelPriority(String jobID, int relPriority, String subjobID, String taskID) throws RemoteException;

	void suspend(String jobID, String subjobID, String taskID) throws RemoteException;

	/**
	 * Runs the waiting, suspended or failed tasks of the entry as soon as they may.
	 */
	void schedule(String jobID, String subjobID, String taskID) throws RemoteException;

	void delete(String jobID, String subjobID, String taskID) throws RemoteException;

	/**
	 * @return true when the job with ID cID had a task to schedule
	 */
	boolean schedule(String cID) throws RemoteException;

	/**
	 * @return true when the job with ID cID had a task to delete
	 */
	boolean delete(String cID) throws RemoteException;
}
