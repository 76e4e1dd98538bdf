/*
 * Checks the task daemon's admin pages for jobs, sub-jobs and new tasks against a running daemon
 * and the database. Before all tests, resources.cfg in a temporary CONF folder gives the Page.*
 * resources a limit of 0, so the queued probe tasks stay waiting and the pages keep stable
 * content. Each page action is then verified by reading the job and task tables directly through
 * value(). The second test rewrites resources.cfg and has TaskToolbox build deviceResources.cfg
 * from rows in the devicecategories and devices tables.
 */
package mellevex.taskd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mellevex.TestDB;
import mellevex.TestWeb.Browser;
import mellevex.imsession.IMEnv;

class TaskPagesTest {

	@TempDir
	static Path conf;

	@BeforeAll
	static void startDaemon() throws Exception {
		// CONF is set and resources.cfg is written before the daemon starts, so the daemon reads
		// its resource limits from the temporary folder.
		System.setProperty("CONF", conf.toString());
		// the tasks holding Page.x wait: none may run
		Files.writeString(conf.resolve("resources.cfg"), "Page.*=\"0\"\n");
		TestDB.reset();
		TestDB.startTaskd();
	}

	@AfterAll
	static void restore() {
		// Cleared so later test classes do not point at the temporary folder, which is removed
		// after the class.
		System.clearProperty("CONF");
	}

	/** @return the IDs of a new waiting task in a new job */
	private static String[] queue() {
		// createChildTask returns the job, sub-job and task IDs joined by "/", so the array is
		// {job, sub-job, task}; the Probe holds Page.x, which the Page.* limit of 0 keeps waiting.
		return new IMScriptContext().createChildTask("PAGE", TaskdTest.Probe.class.getName() + " x Page.x", "class").split("/");
	}

	private static String value(String sql) throws Exception {
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql);
		// Gives the first column of the first row, or null when no row matches, which is how the
		// deletions are checked.
		return rs.next() ? rs.getString(1) : null;
	}

	/** @return the table page, shown in the context that its first call makes */
	private static String page(Browser b, String path) throws Exception {
		// The first fetch of the page yields a cContext value; the second fetch passes it back,
		// and the test fails if the first page has none.
		Matcher m = Pattern.compile("cContext=(\\w+)").matcher(b.get(path).body());
		assertTrue(m.find());
		return b.get(path + "?cContext=" + m.group(1)).body();
	}

	@Test
	void taskPagesShowAndChangeTheDaemonsJobsAndTasks() throws Exception {
		// Each call queues its own job, with one sub-job and one task.
		String[] a = queue(), b = queue(), c = queue();
		Browser admin = new Browser("admin");
		String jobs = page(admin, "/imadmin/jobs.jsp");
		// Rows on the jobs page carry "job/null/null", meaning no sub-job or task ID at the job
		// level.
		assertTrue(jobs.contains("value=\"" + a[0] + "/null/null\"") && jobs.contains("comboWriteTaskBatch(\"DSER\")"), jobs);
		assertFalse(jobs.contains("not running"));
		assertTrue(page(admin, "/imadmin/subjobs.jsp").contains("value=\"" + a[0] + "/" + a[1] + "/null\""));
		assertTrue(page(admin, "/imadmin/tasksnew.jsp").contains("value=\"" + String.join("/", c) + "\""));
		// Links job a to a study and gives that study an order number and a description, so the
		// View page below can show them.
		IMEnv.getDB().createStatement().executeUpdate("update job set STUDY='1.2.840.1.1' where JOBID=" + a[0]);
		IMEnv.getDB().createStatement().executeUpdate("update studies set ORDERNUM='A7', STYDESCR='Head CT' where STYIUID='1.2.840.1.1'");
		String view = admin.get("/imadmin/jobs.jsp?cOp=View&c1JID=" + a[0] + "&cBack=/imadmin/jobs.jsp").body();
		assertTrue(view.contains("View Job&nbsp;" + a[0]) && view.contains("Scheduled"), view);
		for (String studyField : new String[] { "Doe^Jane", "\nP1\n", "\nA7\n", "Head CT", "20240105" }) {
			assertTrue(view.contains(studyField), studyField + " in " + view);
		}
		// Each of the three queue() calls added one job, one sub-job and one task, which gives the
		// counts of 3.
		String summary = admin.get("/imadmin/jobs.jsp?cContext=x&cSeeSummary=true").body();
		assertTrue(summary.contains("Jobs: Scheduled 3; Sub-jobs: Scheduled 3; Tasks: Scheduled 3"), summary);

		String task = "select concat(QUEUE, ' ', PRIO) from task where TASKID=";
		// Suspending the job moves its task to the Suspended queue; the task's priority stays 0.
		admin.get("/imadmin/jobs.jsp?cOp=Suspend&c1JID=" + a[0] + "&cBack=/imadmin/jobs.jsp");
		assertEquals("Suspended 0", value(task + a[2]));
		// Scheduling job a again resets its task, so the check below reads "Scheduled 0" for it.
		admin.get("/imadmin/jobs.jsp?cOp=Schedule&c1JID=" + a[0] + "&cBack=/imadmin/jobs.jsp");
		String ids = "c1JID=" + b[0] + "&c1SID=" + b[1] + "&c1TID=" + b[2];
		assertTrue(admin.get("/imadmin/tasksnew.jsp?cOp=ChangePri&c1RPR=0&" + ids).body().contains("value=\"Save\""));
		// cBack is URL-encoded in the post, and the reply redirects to its decoded form through
		// document.location.
		assertTrue(admin.post("/imadmin/tasksnew.jsp", "cOp=Save&c1RPR=-4&" + ids + "&cBack=/imadmin/tasksnew.jsp%3FcPage%3D2").body()
				.contains("document.location=\"/imadmin/tasksnew.jsp?cPage=2\""));
		assertEquals("Scheduled 0 Scheduled -4", value(task + a[2]) + " " + value(task + b[2]));
		// DeleteSure removes the task directly; its row is gone, so value() returns null.
		admin.post("/imadmin/tasksnew.jsp", "cOp=DeleteSure&c1JID=" + c[0] + "&c1SID=" + c[1] + "&c1TID=" + c[2] + "&cBack=/imadmin/tasksnew.jsp");
		assertEquals(null, value(task + c[2]));
		String batch = "&cGr=" + a[0] + "%2Fnull%2Fnull&cGr=" + b[0] + "%2Fnull%2Fnull&cBack=/imadmin/jobs.jsp";
		// BatchDelete only asks for confirmation, naming the 2 jobs listed in cGr; BatchDeleteSure
		// then deletes them. The job count of 0 shows that c's job went with its only task.
		assertTrue(admin.post("/imadmin/jobs.jsp", "cOp=BatchDelete" + batch).body().contains("delete 2 Job(s)"));
		admin.post("/imadmin/jobs.jsp", "cOp=BatchDeleteSure" + batch);
		assertEquals("0", value("select count(*) from job"));

		// the daemon does not answer: the page shows the tables' last state
		String port = System.getProperty("RMIREGISTRY_PORT");
		// Points RMI at a free port where nothing listens, so the page cannot reach the daemon;
		// finally puts the old port back.
		System.setProperty("RMIREGISTRY_PORT", String.valueOf(TestDB.freePort()));
		try {
			assertTrue(page(admin, "/imadmin/jobs.jsp").contains("Taskd is currently not running/responding"));
		} finally {
			System.setProperty("RMIREGISTRY_PORT", port);
		}
	}

	@Test
	void deviceResourcesFileHasTheRulesOfTheDevicesAndTheirCategories() throws Exception {
		// Category 2 refers to category 1 in its third column, and the rules below show this as
		// the nested path Remote.CT.
		IMEnv.getDB().createStatement().executeUpdate("insert into devicecategories values (1, 'Remote', -1, 10), (2, 'CT', 1, 4)");
		IMEnv.getDB().createStatement().executeUpdate("update devices set CATEGORYID=2, RESOURCENO=2, RESOURCEDICOM=1, RESOURCEREG=3 where ID='ct1'");
		Files.writeString(conf.resolve("resources.cfg"), "Page.*=\"0\"\nDeviceDefault: 1\n");
		// Regenerates deviceResources.cfg from the tables and from the resources.cfg just written.
		TaskToolbox.generateDeviceResourcesFile();
		String rules = Files.readString(conf.resolve("deviceResources.cfg"));
		// Device ct1 has RESOURCENO 2, RESOURCEDICOM 1 and RESOURCEREG 3, which appear as the
		// values of its device rule, its DICOM rule and its REG.Process rule.
		for (String rule : new String[] { "System.NET.Devices.Remote.CT.ct1=\"2\"\nSystem.NET.Devices.Remote.CT.ct1.DICOM=\"1\"\nSystem.REG.Process.ct1=\"3\"\n",
				"System.NET.Devices.hub=\"-1\"\n", "System.NET.Devices.Remote=\"10\"\nSystem.NET.Devices.Remote.*=\"1\"\n",
				"System.NET.Devices.Remote.CT=\"4\"\nSystem.NET.Devices.Remote.CT.*=\"1\"\n" }) {
			assertTrue(rules.contains(rule), rules);
		}
	}
}
