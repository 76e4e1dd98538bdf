package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.TableDescriptor;
import mellevex.taskd.TaskInfo;

import java.rmi.registry.LocateRegistry;
import java.util.List;

/**
 * The rows of the task daemon's jobs, sub-jobs or tasks: the records of the data source of the
 * layout type "job", "subjob" or "task" (the daemon's tables). Before it reads them it asks the
 * running daemon for the tasks (TaskInfo.list, of the current job if any): m_infoResult is 1 when
 * the daemon answered, 2 when it did not, and the tables hold the last state it left.
 */
public class TasksResult extends DBLDSWrapperNatSqlResult {

	/** 0 before the rows are read, 1 when the daemon answered, 2 when it did not. */
	public int m_infoResult;
	private final String m_jobID;
	/** the studies table's row of the row's study (1PST), read again only when the study changes */
	private final DBLayoutDataSource m_studies = DBLayoutFactory.getDefaultDBLDS(null, "pacsStudy");
	private String m_studyID;

	/**
	 * @param resultType "Job", "Subjob" or "Task", as the data source holds them
	 * @param currentJobID the job the rows belong to, null for all
	 */
	public TasksResult(TableDescriptor descriptor, DBLayoutDataSource dataSource, String resultType, String currentJobID) {
		super(descriptor, dataSource, RECORD_MODE);
		m_jobID = currentJobID;
	}

	@Override
	public boolean generateResult() {
		try {
			((TaskInfo) LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT"))).lookup("EradTaskInfo"))
					.list(m_jobID, null);
			m_infoResult = 1;
		} catch (Exception e) {
			m_infoResult = 2;
		}
		return super.generateResult();
	}

	/**
	 * @return the field's values in the row's record, else in the studies table's row of the row's
	 *         study (1PST); null for a field neither holds
	 */
	@Override
	protected String[] getFieldValues(String fid) {
		if (m_dataSource.getTableFor(fid) != null) {
			return super.getFieldValues(fid);
		}
		String[] study = super.getFieldValues("1PST");
		if (study == null || study.length == 0 || study[0] == null || m_studies.getTableFor(fid) == null) {
			return null;
		}
		if (!study[0].equals(m_studyID)) {
			m_studies.setRowID(List.of(study[0]));
			m_studyID = study[0];
		}
		return m_studies.getAllValues(fid);
	}

	/**
	 * Rewinds: the next row is the first again.
	 */
	@Override
	public boolean reset() {
		close();
		m_hasResult = false;
		m_rowNum = -1;
		return true;
	}
}
