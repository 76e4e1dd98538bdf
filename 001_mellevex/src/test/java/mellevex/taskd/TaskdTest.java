/*
 * Runs the task daemon against temporary CONF and VAR folders and checks class tasks, shell child
 * tasks, the RMI TaskInfo service and several maintenance tasks. Probe is a class task that queues
 * a shell child, which appends to a log file and fails until the file has two lines. Because
 * TASKD_RETRY_DELAY is 0, a failed child is retried at once. Limits in resources.cfg hold tasks
 * waiting until a test raises them. awaitNoTasks polls the daemon until it lists nothing and then
 * requires the task, sub-job and job tables to be empty, so each test must leave no work behind.
 */
package mellevex.taskd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mellevex.TestDB;
import mellevex.imsession.IMEnv;
import mellevex.dcprocessing.StudyRemover;
import mellevex.util.IMMessageWrapper;
import mellevex.util.MakeSpaceTask;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

class TaskdTest {

	@TempDir
	static Path conf;

	/**
	 * A class task: queues a shell child that appends to the file given and fails until the
	 * file has two lines; holds the resource given.
	 */
	public static class Probe extends IMScript {
		/**
		 * argv[0] is the log file and argv[1] the resource to hold; any arguments are accepted.
		 */
		protected boolean parseArguments(String[] argv, Properties props) {
			props.setProperty("file", argv[0]);
			props.setProperty("resource", argv[1]);
			return true;
		}

		protected int runCommand(Properties props, int cyclecount, IMScriptContext context) {
			// Single quotes keep the path, which contains a space ("run log"), as one shell word.
			String file = "'" + props.getProperty("file") + "'";
			// The child exits with a failure until wc -l reports at least 2 lines: the first run
			// writes one line and fails, and the retry writes the second and succeeds.
			context.createChildTask("CHILD", "echo run >> " + file + "; test $(wc -l < " + file + ") -ge 2", "sh");
			return 0;
		}

		protected List<String> getResources(Properties props) {
			// The single resource named on the task's command line; the limits in resources.cfg
			// decide when the task may run.
			return List.of(props.getProperty("resource"));
		}
	}

	@BeforeAll
	static void startDaemon() throws Exception {
		// With no retry delay the failing shell child runs again at once, so the tests do not wait
		// between attempts.
		System.setProperty("TASKD_RETRY_DELAY", "0");
		System.setProperty("CONF", conf.toString());
		System.setProperty("VAR", conf.toString());
		TestDB.reset();
		TestDB.startTaskd();
	}

	@AfterAll
	static void restore() {
		for (String key : new String[] { "TASKD_RETRY_DELAY", "CONF", "VAR" }) {
			System.clearProperty(key);
		}
	}

	private static String probe(IMScriptContext context, String resource) {
		// The path is wrapped in double quotes because "run log" contains a space and must reach
		// Probe as one argument.
		return context.createChildTask("PROBE", Probe.class.getName() + " \"" + conf.resolve("run log") + "\" " + resource, "class");
	}

	private static String value(String sql) throws Exception {
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql);
		return rs.next() ? rs.getString(1) : null;
	}

	private static void awaitNoTasks() throws Exception {
		// Polls up to 300 times every 200 ms, about 60 seconds; the table check then runs anyway
		// and fails if any work is left.
		for (int i = 0; i < 300 && !Taskd.list(null, null).isEmpty(); i++) {
			Thread.sleep(200);
		}
		// Gives the task, sub-job and job counts, in that order, separated by spaces.
		assertEquals("0 0 0", value("select concat((select count(*) from task), ' ', (select count(*) from subjob), ' ', (select count(*) from job))"));
	}

	private static void runTask(String line) throws Exception {
		new IMScriptContext().createChildTask("TEST", line, "class");
		awaitNoTasks();
	}

	@Test
	void runsAClassTaskAndItsShellChildUntilTheChildSucceeds() throws Exception {
		// Starting from no file makes the two expected lines come from this run alone.
		Files.deleteIfExists(conf.resolve("run log"));
		probe(new IMScriptContext(), "Free");
		awaitNoTasks();
		// Two lines show that the child ran twice: once failing and once succeeding.
		assertEquals(List.of("run", "run"), Files.readAllLines(conf.resolve("run log")));
	}

	@Test
	void taskInfoOverRmiListsSuspendsReprioritizesDeletesAndSchedulesWithinTheLimits() throws Exception {
		// A limit of 0 on Test.Res.* keeps both probes waiting while the RMI calls act on them.
		Files.writeString(conf.resolve("resources.cfg"), "Test.Res.*=\"0\"\n");
		Files.deleteIfExists(conf.resolve("run log"));
		IMScriptContext context = new IMScriptContext();
		// Both probes are queued through one context, and the list call below finds 2 tasks under
		// a[0], so they share a job.
		String[] a = probe(context, "Test.Res.a").split("/"), b = probe(context, "Test.Res.a").split("/");
		TaskInfo info = (TaskInfo) LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(System.getProperty("RMIREGISTRY_PORT")))
				.lookup("EradTaskInfo");
		Thread.sleep(1500);
		assertEquals(2, info.list(a[0], null).size());

		// Suspends only task a, then lowers the whole job's priority by 5 with no sub-job or task
		// given. The task reads "Suspended -5" and the job "Scheduled -5", so the priority reaches
		// the task while the suspension stays on the task alone.
		info.suspend(a[0], a[1], a[2]);
		info.changeRelPriority(a[0], -5, null, null);
		assertEquals("Suspended -5", value("select concat(QUEUE, ' ', PRIO) from task where TASKID=" + a[2]));
		assertEquals("Scheduled -5", value("select concat(QUEUE, ' ', PRIO) from job where JOBID=" + a[0]));

		info.delete(b[0], b[1], b[2]);
		// After b's task is deleted, a's sub-job lists only a's task, so b was in the same
		// sub-job.
		List<TaskIdentifier> left = info.list(a[0], a[1]);
		assertEquals(1, left.size());
		assertEquals(a[2], left.get(0).m_taskID);

		// Scheduling moves the task back to Scheduled, but the limit of 0 still keeps it from
		// running.
		assertTrue(info.schedule(a[0]));
		Thread.sleep(1500);
		assertEquals("Scheduled", value("select QUEUE from task where TASKID=" + a[2]));
		// Raising Test.Res.a to 1 lets the probe run; the log was deleted above, so its child
		// fails once and then succeeds before the tables empty.
		Files.writeString(conf.resolve("resources.cfg"), "Test.Res.*=\"0\"\nTest.Res.a=\"1\"\n");
		awaitNoTasks();
		// The finished job no longer exists, so deleting it returns false.
		assertFalse(Taskd.delete(a[0]));
	}

	@Test
	void imMessageWrapperTaskKeepsTheMessageOfTheRepositoryState() throws Exception {
		IMEnv.getDB().createStatement().executeUpdate("delete from message");
		// The wrapper is given the repository name "data" and then the state to report.
		String wrapper = IMMessageWrapper.class.getName() + " data ", messages = "select group_concat(NAME, ' ', LIFETIME order by NAME) from message";
		runTask(wrapper + "WARN");
		assertEquals("RepositoryHandler|<center>Warning<br>The repository \"data\" is in the \"WARN\" state.</center>|Admin,Support,support|525600",
				value("select concat_ws('|', CREATOR, CONTENT, USERGROUPS, LIFETIME) from message where NAME='WARN_data'"));
		// Adds two users' rows for the message, one 8 days old and one 1 day old; after the rerun
		// only the 1-day-old row still has ACKNOWLEDGED set.
		long day = 86400000L, now = System.currentTimeMillis();
		IMEnv.getDB().createStatement().executeUpdate("insert into message_user values ('WARN_data', 'old', " + (now - 8 * day) + ", 1), "
				+ "('WARN_data', 'new', " + (now - day) + ", 1)");
		runTask(wrapper + "WARN");
		assertEquals("new", value("select group_concat(USERID) from message_user where ACKNOWLEDGED is not null"));

		runTask(wrapper + "FULL");
		// FULL adds FULL_data and sets WARN_data's lifetime to 0, NONFULL drops FULL_data and
		// restores WARN_data's lifetime, and NONE leaves no message at all.
		assertEquals("FULL_data 525600,WARN_data 0", value(messages));
		runTask(wrapper + "NONFULL");
		assertEquals("WARN_data 525600", value(messages));
		runTask(wrapper + "NONE");
		assertEquals(null, value(messages));
	}

	@Test
	void makeSpaceTaskDeletesTheOldestDeletableStudiesUntilUnderTheLimit() throws Exception {
		IMEnv.getDB().createStatement().executeUpdate("delete from message");
		// The same disk figures and limits are written for each run, so the task's decision rests
		// only on the studies below.
		Files.writeString(conf.resolve("disk_info"), "DATA:\nFS=/d\nTOTAL=1000\nFREE=50\nCACHE:\nFS=/d\nMYUSED=0\n");
		Files.writeString(conf.resolve("limit.conf"), "REMIND_FREE_LIMIT: 30\n");
		Files.writeString(conf.resolve("daily.rec"), "PurgeLimit: 30\n");
		// The first 8 characters of the current date-time serve as RCVDATE, so 9.1.new counts as
		// received today.
		String now = mellevex.util.Helper.longToDateTime(System.currentTimeMillis());
		// oldest first: held by a child server, in a folder, two deletable ones, received lately
		String[][] studies = { { "9.1.held", "20200101", "" }, { "9.1.folder", "20200102", "f1" }, { "9.1.a", "20200103", "" },
				{ "9.1.b", "20200104", "" }, { "9.1.new", now.substring(0, 8), "" } };
		for (String[] s : studies) {
			IMEnv.getDB().createStatement().executeUpdate("insert into studies (STYIUID, PNAME, MAINST, RCVDATE, RCVTIME, FOLDER) values ('"
					+ s[0] + "', 'Doe', 0, '" + s[1] + "', '000000', '" + s[2] + "')");
			// Each study gets a database row and a 150 KiB file in its data repository folder, so
			// deleting it frees space.
			Path dir = Path.of(RepositoryHandler.getLocation(RepositoryHandler.DATA, s[0]));
			Files.createDirectories(dir);
			Files.write(dir.resolve("CT.1"), new byte[150 * 1024]);
		}
		// the references where the settings put them, not beside the scripts
		System.setProperty("REFCOUNT_VAR", conf.resolve("refcount").toString());
		// A reference held by child_site1 keeps 9.1.held from being deleted, although it is the
		// oldest study.
		ReferenceCounter.createReference("STUDYDIR", "9.1.held", "child_site1");
		try {
			runTask(MakeSpaceTask.class.getName());
			// Only the two deletable studies, 9.1.a and 9.1.b, were removed; the one in a folder,
			// the referenced one and the recent one remain.
			assertEquals("9.1.folder 9.1.held 9.1.new", value("select group_concat(STYIUID order by STYIUID separator ' ') from studies where STYIUID like '9.1.%'"));
			assertFalse(Files.exists(Path.of(RepositoryHandler.getLocation(RepositoryHandler.DATA, "9.1.a"))));
			assertEquals("REMIND_data", value("select group_concat(NAME) from message"));

			Files.writeString(conf.resolve("limit.conf"), "NO_DELETE: true\n");
			// With NO_DELETE true and -n, no study is deleted (3 remain) and the message becomes
			// WARN_data.
			runTask(MakeSpaceTask.class.getName() + " -n");
			assertEquals("WARN_data", value("select group_concat(NAME) from message"));
			assertEquals("3", value("select count(*) from studies where STYIUID like '9.1.%'"));
		} finally {
			// The reference, the property and all five studies are removed even when an assertion
			// fails, so the later tests start from the same data.
			ReferenceCounter.removeReference("STUDYDIR", "9.1.held", "child_site1");
			System.clearProperty("REFCOUNT_VAR");
			for (String[] s : studies) {
				StudyRemover.removeStudy(null, s[0], null, null, true);
			}
		}
	}

	@Test
	void makeSpaceTaskKeepingReportsDeletesAStudyWithoutProcessedFolder() throws Exception {
		Files.writeString(conf.resolve("disk_info"), "DATA:\nFS=/d\nTOTAL=1000\nFREE=50\nCACHE:\nFS=/d\nMYUSED=0\n");
		// Even with NO_DELETE set to report, the study's file is removed, because the study has no
		// processed folder.
		Files.writeString(conf.resolve("limit.conf"), "NO_DELETE: report\n");
		Files.writeString(conf.resolve("daily.rec"), "PurgeLimit: 30\n");
		IMEnv.getDB().createStatement().executeUpdate("insert into studies (STYIUID, PNAME, MAINST, RCVDATE, RCVTIME, FOLDER) values ('9.2.a', 'Doe', 0, '20200101', '000000', '')");
		Path dir = Files.createDirectories(Path.of(RepositoryHandler.getLocation(RepositoryHandler.DATA, "9.2.a")));
		Files.write(dir.resolve("CT.1"), new byte[1024]);
		try {
			runTask(MakeSpaceTask.class.getName());
			assertFalse(Files.exists(dir.resolve("CT.1")), "no processed folder");
		} finally {
			StudyRemover.removeStudy(null, "9.2.a", null, null, true);
		}
	}
}
