/*
 * Runs StorescpReg end to end through the running task daemon and a test database. Each test
 * builds DICOM objects by hand, writes them to $IMAGE_TMP with put and queues the task with run.
 * It then checks the study's repository folder, its store state file, the reference files and the
 * commands of the child tasks left queued. Settings and resource limits are set up once for all
 * tests. run empties the task tables first, so children sees only the last run's tasks.
 */
package cases;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mellevex.TestDB;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

/**
 * StorescpReg as the task daemon runs it for the objects a receiver wrote to $IMAGE_TMP; its own
 * children stay queued (DcReg and DcAutoForward by limits of 0 on System.DB and System.NET, the
 * others' programs are not here, and a failed try waits an hour).
 */
class StorescpRegTest {

	/**
	 * JUnit creates this folder once for the class, and every redirected setting points into it.
	 */
	@TempDir
	static Path tmp;

	/**
	 * Every system property the class sets; restore clears them all after the tests.
	 */
	static final String[] SETTINGS = { "TASKD_RETRY_DELAY", "CONF", "VAR", "TMP", "REFCOUNT_VAR" };
	/**
	 * A minimal explicit-VR object with one CS element, compared byte for byte once it is stored.
	 */
	static final byte[] CT = dicom(false, 0x00080060, "CS", "CT");

	@BeforeAll
	static void startDaemon() throws Exception {
		// An hour's delay keeps a failed try waiting as "Scheduled 1" for the rest of the test
		// run.
		System.setProperty("TASKD_RETRY_DELAY", "3600");
		for (String key : new String[] { "CONF", "VAR", "TMP", "REFCOUNT_VAR" }) {
			System.setProperty(key, tmp.resolve(key).toString());
		}
		// DATA is not redirected into the temp folder, so study folders left by an earlier run are
		// removed first.
		for (int i = 1; i <= 11; i++) {
			Helper.runCommandEx(new String[] { "rm", "-rf", dir("9.12." + i).toString() }, null);
		}
		Files.createDirectories(tmp.resolve("CONF"));
		// The dcreg test deletes this file so that DcReg runs, and writes it back in its finally
		// block.
		Files.writeString(tmp.resolve("CONF/resources.cfg"), "System.DB=\"0\"\nSystem.NET=\"0\"\n");
		TestDB.reset();
		TestDB.startTaskd();
	}

	@AfterAll
	static void restore() throws Exception {
		// With null, run only empties the task tables and leaves no queued children behind.
		run(null);
		for (String key : SETTINGS) {
			System.clearProperty(key);
		}
	}

	/**
	 * A DICOM Part-10 file of the elements given as tag, VR, value; the value of an SQ is the
	 * elements of its one item.
	 */
	static byte[] dicom(boolean implicit, Object... elements) {
		// allocate leaves the 128 preamble bytes zero before the DICM prefix; the whole object
		// must fit in 1024 bytes or put overflows.
		ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).position(128).put("DICM".getBytes());
		// The transfer syntax element is always written in explicit VR, as file meta information
		// is; its value makes the rest implicit or explicit VR little endian.
		element(b, false, 0x00020010, "UI", implicit ? "1.2.840.10008.1.2" : "1.2.840.10008.1.2.1");
		elements(b, implicit, elements);
		return Arrays.copyOf(b.array(), b.position());
	}

	static void elements(ByteBuffer b, boolean implicit, Object[] e) {
		// The elements come in triples of tag, VR and value.
		for (int i = 0; i < e.length; i += 3) {
			element(b, implicit, (Integer) e[i], (String) e[i + 1], e[i + 2]);
		}
	}

	static void element(ByteBuffer b, boolean implicit, int tag, String vr, Object value) {
		// The group, then the element, each as a little-endian short: 0x00080060 gives the bytes
		// 08 00 60 00.
		b.putShort((short) (tag >>> 16)).putShort((short) tag);
		if (value instanceof Object[]) { // undefined lengths
			// Explicit VR writes the VR, two zero bytes and the undefined length 0xFFFFFFFF; an
			// item tag, also of undefined length, then opens the one item.
			b.put(implicit ? new byte[0] : (vr + "\0\0").getBytes()).putInt(-1).putInt(0xE000FFFE).putInt(-1);
			elements(b, implicit, (Object[]) value);
			// The item delimitation tag and the sequence delimitation tag, each with zero length,
			// close the item and the sequence.
			b.putInt(0xE00DFFFE).putInt(0).putInt(0xE0DDFFFE).putInt(0);
			return;
		}
		// Odd-length values are padded with a space: "-12" becomes "-12 " and "Doe^Ann" becomes
		// "Doe^Ann ".
		byte[] v = (value + (value.toString().length() % 2 == 1 ? " " : "")).getBytes();
		if (implicit) {
			b.putInt(v.length);
		} else {
			// Explicit VR puts a two-byte length after the VR, which fits the short VRs used here;
			// implicit VR writes a four-byte length and no VR.
			b.put(vr.getBytes()).putShort((short) v.length);
		}
		b.put(v);
	}

	static byte[] pbr(boolean implicit, String major, String edit) {
		Object[] version = { 0xF2150010, "LO", "MELLEVEX", 0xF2151015, "IS", major, 0xF2151016, "IS", "0" };
		if (edit == null) {
			return dicom(implicit, version);
		}
		// copyOf pads the nine version entries with three nulls, which the SQ triple then fills.
		Object[] edited = Arrays.copyOf(version, 12);
		System.arraycopy(new Object[] { 0xF2151062, "SQ", new Object[] { 0x00100010, "PN", edit } }, 0, edited, 9, 3);
		return dicom(implicit, edited);
	}

	static Path dir(String study) {
		return Path.of(RepositoryHandler.getLocation(RepositoryHandler.DATA, study));
	}

	static String value(String sql) throws Exception {
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql);
		// This gives null when there is no row. group_concat over no rows is null too, so
		// assertNull(children()) means nothing is queued.
		return rs.next() ? rs.getString(1) : null;
	}

	/**
	 * Writes the object to $IMAGE_TMP as the receiver does.
	 */
	static void put(String study, String file, byte[] object) throws Exception {
		Files.createDirectories(Path.of(IMEnvBase.getEnv("IMAGE_TMP")));
		Files.write(Path.of(IMEnvBase.getEnv("IMAGE_TMP"), study + "_" + file), object);
	}

	/**
	 * Drops all tasks, queues StorescpReg with the arguments (none for null) and waits for its
	 * first try.
	 *
	 * @return null when it succeeded, else the task's queue and retries
	 */
	static String run(String args) throws Exception {
		for (String table : new String[] { "task", "subjob", "job" }) {
			IMEnv.getDB().createStatement().executeUpdate("delete from " + table);
		}
		if (args == null) {
			return null;
		}
		// The task ID is the third "/"-separated part of what createChildTask returns.
		String task = new IMScriptContext().createChildTask("RECEIVE", "cases.StorescpReg " + args, "class").split("/")[2];
		String state = "Scheduled 0";
		// Polls every 100 ms for at most 10 s while the task is untried or running. A vanished row
		// (null) is success, "Failed 1" a failed try, and "Scheduled 1" a try waiting out the
		// retry delay.
		for (int i = 0; i < 100 && state != null && state.matches("Scheduled 0|Running.*"); i++) {
			Thread.sleep(100);
			state = value("select concat(QUEUE, ' ', RETRIES) from task where TASKID=" + task);
		}
		return state;
	}

	/**
	 * @return the command lines of the queued tasks
	 */
	static String children() throws Exception {
		// The commands come in TASKID order, one per line, matching the multi-line expectations.
		return value("select group_concat(COMMAND order by TASKID separator '\\n') from task");
	}

	static String state(String study) throws Exception {
		return Files.readString(dir(study).resolve(".info/storestate.rec"));
	}

	@Test
	void newObjectIsStoredWithItsStoreStateReferencesAndChildTasksAndTheSendersOwnership() throws Exception {
		put("9.12.1", "CT.1", CT);
		assertNull(run("-s 9.12.1 -f CT.1 -i 127.0.0.1 -a SITE1 -c"));
		assertArrayEquals(CT, Files.readAllBytes(dir("9.12.1").resolve("CT.1")));
		assertEquals("ProcessMode: Process\nOwnerDevice: site1\nVersion: 1\n", state("9.12.1"));
		// The hash folder is the one the repository folder sits in, because both paths hash the
		// study UID with DirHash.
		assertEquals("REFERRER=\"child_site1\"\nREFERRER=\"CT.1\"\n", Files.readString(tmp.resolve("REFCOUNT_VAR/STUDYDIR/" + dir("9.12.1").getParent().getFileName() + "/9.12.1")));
		assertEquals("cases.AutoRetrieve -s \"9.12.1\"\ncases.CommitmentSender -s \"9.12.1\" -o \"CT.1\" -H \"site1\"\n"
				+ "cases.DcReg -s \"9.12.1\" -f \"CT.1\" -H \"site1\"\ncases.DcAutoForward -f \"CT.1\" -s \"9.12.1\" -H \"site1\"", children());

		// a parent server never owns a study (it is staged, and ownership passed back to it); for
		// another sender the archive does
		put("9.12.2", "CT.1", CT);
		assertNull(run("-s 9.12.2 -f CT.1 -H top"));
		assertEquals("ProcessMode: Process\nVersion: 1\nStagedDevices: top\n", state("9.12.2"));
		assertTrue(children().contains("cases.SetStudyPrp -s \"9.12.2\" -o passownership -H \"top\""));
		put("9.12.3", "CT.1", CT);
		assertNull(run("-s 9.12.3 -f CT.1 -i 10.0.0.9 -a MOD"));
		assertEquals("ProcessMode: Process\nStudyOwner: yes\nVersion: 1\n", state("9.12.3"));
		assertTrue(children().contains("cases.CommitmentSender -s \"9.12.3\" -o \"CT.1\" -H \"10.0.0.9:MOD\""));
	}

	@Test
	void repeatedObjectIsDroppedWhenIdenticalOrOlderAndReplacesTheStoredOneWhenNewerOrEdited() throws Exception {
		// A dropped object leaves only this CommitmentSender -f child.
		String args = "-s 9.12.4 -f PbR.1 -H site1", dropped = "cases.CommitmentSender -f -s \"9.12.4\" -o \"PbR.1\" -H \"site1\"";
		byte[] v2 = pbr(false, "2", null), v3 = pbr(false, "3", null), v3edited = pbr(true, "3", "Edited");
		put("9.12.4", "PbR.1", v2);
		assertNull(run(args));
		// The same bytes again are dropped.
		assertNull(run(args));
		assertEquals(dropped, children());
		// Major version 1 is older than the stored 2, so v2 stays, although this copy is in
		// implicit VR.
		put("9.12.4", "PbR.1", pbr(true, "1", null));
		assertNull(run(args));
		assertEquals(dropped, children());
		assertArrayEquals(v2, Files.readAllBytes(dir("9.12.4").resolve("PbR.1")));

		put("9.12.4", "PbR.1", v3);
		assertNull(run(args));
		assertArrayEquals(v3, Files.readAllBytes(dir("9.12.4").resolve("PbR.1")));
		assertTrue(children().endsWith("cases.DcAutoForward -f \"PbR.1\" -s \"9.12.4\" -H \"site1\""));
		// It has the same major version but carries an edit sequence, so it replaces v3 and its
		// forward gets -E.
		put("9.12.4", "PbR.1", v3edited);
		assertNull(run(args));
		assertArrayEquals(v3edited, Files.readAllBytes(dir("9.12.4").resolve("PbR.1")));
		assertTrue(children().endsWith("cases.DcAutoForward -E -f \"PbR.1\" -s \"9.12.4\" -H \"site1\""));
	}

	@Test
	void objectOfAnObsoleteOrMovingStudyGoesToTheObsoleteFolder() throws Exception {
		// (F215,1045) "STUDY" makes 9.12.5 obsolete, so its later objects go to TMP/obsolete.
		put("9.12.5", "PbR.9", dicom(true, 0xF2150010, "LO", "MELLEVEX", 0xF2151045, "CS", "STUDY"));
		assertNull(run("-s 9.12.5 -f PbR.9 -H site1"));
		put("9.12.5", "CT.2", CT);
		assertNull(run("-s 9.12.5 -f CT.2 -H site1"));
		assertArrayEquals(CT, Files.readAllBytes(tmp.resolve("TMP/obsolete/9.12.5/CT.2")));
		assertFalse(Files.exists(dir("9.12.5").resolve("CT.2")));
		assertNull(children());

		// A moveto.<study> marker in TMP also sends the object to the obsolete folder, and queues
		// moveLateObjects.sh.
		Files.createFile(tmp.resolve("TMP/moveto.9.12.6"));
		put("9.12.6", "CT.3", CT);
		assertNull(run("-s 9.12.6 -f CT.3 -H site1"));
		assertTrue(Files.exists(tmp.resolve("TMP/obsolete/9.12.6/CT.3")));
		assertEquals(IMEnvBase.getEnv("CASES_HOME") + "/moveLateObjects.sh 'CT.3' '9.12.6'", children());
	}

	@Test
	void orderObjectMarksTheStudyAsOrderButIsDroppedForARetrievedStudy() throws Exception {
		byte[] order = dicom(false, 0xF2150010, "LO", "MELLEVEX", 0xF2151002, "LO", "-12");
		put("9.12.7", "PbR.1", order);
		assertNull(run("-s 9.12.7 -f PbR.1 -i 10.0.0.8 -a RIS"));
		assertTrue(StudyToolbox.isOrder("9.12.7"));

		StoreState ss = new StoreState("9.12.8");
		// Once the study is retrieved and staged, the same order object is dropped.
		ss.modify(new Vector<String>(Arrays.asList("--processmode", "Process", "--retrieved", "yes", "--stagestate", "Staged")));
		put("9.12.8", "PbR.1", order);
		assertNull(run("-s 9.12.8 -f PbR.1 -i 10.0.0.8 -a RIS"));
		assertFalse(StudyToolbox.isOrder("9.12.8"));
		assertFalse(Files.exists(dir("9.12.8").resolve("PbR.1")));
		assertEquals("ProcessMode: Process\nRetrieved: yes\nVersion: 1\n", state("9.12.8"));
		assertNull(children());
	}

	@Test
	void reindexOnlyReferencesAndRegistersSrtBacksUpItsSrObjectAndBadArgumentsFail() throws Exception {
		put("9.12.9", "CT.1", CT);
		assertNull(run("-s 9.12.9 -f CT.1"));
		// With the reference gone, -e must restore it, so createReference below finds it and
		// returns false.
		ReferenceCounter.removeReference("STUDYDIR", "9.12.9", "CT.1");
		assertNull(run("-e -s 9.12.9 -f CT.1"));
		assertEquals("cases.DcReg -r -s \"9.12.9\" -f \"CT.1\"", children());
		assertFalse(ReferenceCounter.createReference("STUDYDIR", "9.12.9", "CT.1"));
		assertNull(run("-x -s 9.12.9 -f CT.1"));
		assertEquals("DELTA_DCREG_CHECKINTEGRITY", value("select j.NAME from task t join job j on t.JOBID=j.JOBID where t.NAME='DCREG'"));
		assertNull(run("-r -s 9.12.9 -f CT.1"));
		// Without -i/-a or -H, the forward gets -H NULL.
		assertEquals("cases.DcReg -r -s \"9.12.9\" -f \"CT.1\"\ncases.DcAutoForward -f \"CT.1\" -s \"9.12.9\" -H NULL", children());

		// SR.5 is registered and referenced by the database. Storing SRt.5 backs it up to
		// VAR/srbackup and drops its objects row and its database reference.
		Files.write(dir("9.12.9").resolve("SR.5"), CT);
		IMEnv.getDB().createStatement().executeUpdate("insert into objects (STYIUID, FNAME) values ('9.12.9', 'SR.5')");
		ReferenceCounter.createReference("OBJECTFILE", "9.12.9/SR.5", "database");
		put("9.12.9", "SRt.5", CT);
		assertNull(run("-s 9.12.9 -f SRt.5"));
		assertArrayEquals(CT, Files.readAllBytes(tmp.resolve("VAR/srbackup/SR.5")));
		assertEquals("0", value("select count(*) from objects where STYIUID='9.12.9'"));
		assertTrue(ReferenceCounter.createReference("OBJECTFILE", "9.12.9/SR.5", "database"));

		// -z fails the try; without -s the task waits for a retry.
		assertEquals("Failed 1", run("-z -s 9.12.9 -f CT.1"));
		assertEquals("Scheduled 1", run("-f CT.1"));
	}

	@Test
	void receivedObjectsCopyGoesOnceItIsStored() throws Exception {
		Path received = Files.createDirectories(tmp.resolve("received/CT_9.12.11")), copy = Path.of(IMEnvBase.getEnv("IMAGE_TMP"), "9.12.11_CT.1");
		Files.write(received.resolve("CT.1"), CT);
		// the daemon's command line does nothing: the test queues StorescpReg itself
		Files.writeString(tmp.resolve("mvn"), "#!/bin/sh\n").toFile().setExecutable(true);
		// the script is given MELLEVEX_HOME alone; its run folders are the daemon's
		Path run = Files.createDirectories(tmp.resolve("home/run"));
		// These links make the script's run/tmp and run/refcount the daemon's TMP and
		// REFCOUNT_VAR.
		Files.createSymbolicLink(run.resolve("tmp"), Files.createDirectories(tmp.resolve("TMP")));
		Files.createSymbolicLink(run.resolve("refcount"), Files.createDirectories(tmp.resolve("REFCOUNT_VAR")));
		assertEquals(0, Helper.runCommandEx(new String[] { "sh", "cases/storescpReceived.sh", received.toString(), "CT.1", "MOD", "10.0.0.9" },
				new String[] { "PATH=" + tmp + ":" + System.getenv("PATH"), "MELLEVEX_HOME=" + run.getParent() })
				.getExitCode());
		assertTrue(Files.exists(copy));
		assertNull(run("-s 9.12.11 -f CT.1 -i 10.0.0.9 -a MOD"));
		assertArrayEquals(CT, Files.readAllBytes(dir("9.12.11").resolve("CT.1")));
		// Storing removes the STORESCPREG reference, and the last one deletes the copy.
		assertFalse(Files.exists(copy));
	}

	static void await(String expected, String sql) throws Exception {
		// Polls every 100 ms for up to 10 s, then asserts with the last value read.
		for (int i = 0; i < 100 && !expected.equals(value(sql)); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, value(sql));
	}

	@Test
	void dcregRegistersTheStudyAndEachObjectOnce() throws Exception {
		byte[] ct = dicom(false, 0x00080016, "UI", "1.2.840.10008.5.1.4.1.1.2", 0x00080020, "DA", "20261217", 0x00080030, "TM", "093015.5",
				0x00100010, "PN", "Doe^Ann", 0x00100020, "LO", "P10", 0x00080050, "SH", "A10", 0x00081030, "LO", "Head");
		// Without the file the limits are gone, so DcReg runs and fills the studies row.
		Files.delete(tmp.resolve("CONF/resources.cfg"));
		try {
			for (String file : new String[] { "CT.1", "CT.2" }) {
				put("9.12.10", file, ct);
				assertNull(run("-s 9.12.10 -f " + file + " -i 10.0.0.9 -a MOD"));
				// NUMIMG is the digit of the file name, 1 and then 2. The time 093015.5 is stored
				// as 093015, and MAINST is 0.
				await("P10 Doe^Ann 20261217 093015 0 A10 Head " + file.charAt(3),
						"select concat_ws(' ', PATID, PNAME, STDATE, STTIME, MAINST, ORDERNUM, STYDESCR, NUMIMG) from studies where STYIUID='9.12.10'");
			}
			// A reindex after both registrations must leave a single database reference to CT.1.
			assertNull(run("-e -s 9.12.10 -f CT.1"));
			await("0", "select count(*) from task");
			assertEquals(1, Files.readAllLines(tmp.resolve("REFCOUNT_VAR/OBJECTFILE/" + dir("9.12.10").getParent().getFileName() + "/9.12.10/CT.1"))
					.stream().filter("REFERRER=\"database\""::equals).count());
		} finally {
			// This restores the limits for the other tests even when an assertion fails.
			Files.writeString(tmp.resolve("CONF/resources.cfg"), "System.DB=\"0\"\nSystem.NET=\"0\"\n");
		}
	}
}
