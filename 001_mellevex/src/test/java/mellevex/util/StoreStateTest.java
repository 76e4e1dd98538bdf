/*
 * Tests StoreState for one study: editing its record under the three modes, loading an
 * older-format record, backup and restore, locking between two instances, and next-hop and
 * child-reference lookups. Before each test the database is reset and the study's data directory
 * and its STUDYDIR reference directory are removed. Each test therefore starts with no record file
 * unless it writes one. The helpers either drive StoreState through its option list or place a
 * hand-written record on disk.
 */
package mellevex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mellevex.TestDB;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

class StoreStateTest {

	static final String STUDY = "1.2.3.7";
	/**
	 * dir is the study's data location, and rec is the record file that tests write raw and read
	 * back to compare.
	 */
	final File dir = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, STUDY));
	final File rec = new File(dir, ".info/storestate.rec");

	@BeforeEach
	void setUp() throws Exception {
		TestDB.reset();
		Helper.runCommandEx(new String[] { "rm", "-rf", dir.getPath(), IMEnvBase.getEnv("REFCOUNT_VAR") + "/STUDYDIR" }, null);
	}

	/**
	 * The mode is set before each call because it decides the outcome: EXISTING_ONLY fails with no
	 * record, and CREATE_ONLY fails once one exists.
	 */
	static boolean modify(StoreState ss, int mode, String... mods) throws Exception {
		ss.setMode(mode);
		return ss.modify(new Vector<String>(Arrays.asList(mods)));
	}

	void write(String text) throws Exception {
		// The parent directory is created because setUp deleted it.
		rec.getParentFile().mkdirs();
		Files.writeString(rec.toPath(), text);
	}

	@Test
	void modifyModesAndOptions() throws Exception {
		StoreState ss = new StoreState(STUDY);
		// No record exists yet, so only the CREATE_ONLY call succeeds; a second CREATE_ONLY is
		// refused.
		assertFalse(modify(ss, StoreState.EXISTING_ONLY, "--setowner", "site1"));
		assertTrue(modify(ss, StoreState.CREATE_ONLY, "--processmode", "Process", "--setowner", "site1"));
		assertFalse(modify(ss, StoreState.CREATE_ONLY, "--setowner", "site2"));
		// site2 is staged twice but appears once in the resulting set.
		assertTrue(modify(ss, StoreState.EDIT_ANY, "--setstaged", "site2", "--setstaged", "top", "--setstaged", "site2",
				"--retrieved", "yes", "--stagestate", "Staged", "--owner", "yes", "--dontedit", "yes"));
		assertEquals("site1", ss.getOwnerDevice());
		assertEquals(Set.of("site2", "top"), ss.getStagedDevices());
		assertEquals(Set.of("site1", "site2", "top"), Set.of(ss.getDotcomDevices()));
		// Passing true leaves top out of the list.
		assertEquals(Set.of("site1", "site2"), Set.of(ss.getDotcomDevices(true)), "without hub's parent");
		// site1 was the owner, so removing it clears OwnerDevice; an empty stage state removes
		// StageState, while Version stays 1.
		assertTrue(modify(ss, StoreState.EXISTING_ONLY, "--removedevice", "top", "--removedevice", "site1", "--stagestate", ""));
		assertEquals(Set.of("site2"), ss.getStagedDevices());
		assertNull(ss.getAttribute("OwnerDevice"));
		assertNull(ss.getAttribute("StageState"));
		assertEquals("1", ss.getAttribute("Version"));
		// An unknown option and an option missing its value both return false.
		assertFalse(modify(ss, StoreState.EDIT_ANY, "--nosuchoption", "x"));
		assertFalse(modify(ss, StoreState.EDIT_ANY, "--setowner"));
		IMProperties onDisk = new IMProperties();
		onDisk.recRead(rec.getPath());
		assertEquals(ss.getContent(), onDisk);
	}

	@Test
	void convertBackupAndRestore() throws Exception {
		// The older format uses key=value lines with a NULL placeholder; load rewrites the file
		// with "Version: 1" and drops the NULL.
		write("# older file\nOwnerDevice=site1\nStagedDevices= NULL site2\nSourceStudy=1.2.3.1\n");
		StoreState ss = new StoreState(STUDY);
		assertTrue(ss.load());
		assertTrue(Files.readString(rec.toPath()).contains("Version: 1\n"));
		assertEquals(Set.of("site2"), ss.getStagedDevices());
		assertEquals("1.2.3.1", ss.getSourceStudy(false));
		// After backup, modify and restore, the reload brings back the backed-up owner site1.
		assertTrue(ss.backup());
		assertTrue(modify(ss, StoreState.EXISTING_ONLY, "--setowner", "site2"));
		assertEquals("site2", ss.getOwnerDevice());
		assertTrue(ss.restore());
		ss.load();
		assertEquals("site1", ss.getOwnerDevice());
		StoreState none = new StoreState("1.2.3.404");
		assertFalse(none.load());
		// With no record, passing true falls back to the study itself, while false gives null.
		assertEquals("1.2.3.404", none.getSourceStudy(true));
		assertNull(none.getSourceStudy(false));
	}

	@Test
	void lockKeepsOthersFromModifying() throws Exception {
		StoreState a = new StoreState(STUDY), b = new StoreState(STUDY);
		assertTrue(a.lock());
		Thread other = new Thread(() -> {
			try {
				modify(b, StoreState.EDIT_ANY, "--setowner", "site2");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		other.start();
		// After 500 ms the thread is still alive, so b is blocked by a's lock, yet a can still
		// modify.
		other.join(500);
		assertTrue(other.isAlive(), "b waits for a's lock");
		assertTrue(modify(a, StoreState.EDIT_ANY, "--setowner", "site1"));
		assertEquals("site1", a.getOwnerDevice());
		a.unlock();
		other.join(5000);
		a.load();
		// b's write lands after a unlocks, so reloading shows site2.
		assertEquals("site2", a.getOwnerDevice());
	}

	@Test
	void routesAndChildReferences() throws Exception {
		StoreState ss = new StoreState(STUDY);
		// Each case pairs an ArchiveDevice value with the expected next hop; only "arc@site3"
		// differs, giving top toward the study top.
		String[][] cases = { { "@Archive-@TOP", "top" }, { "@Archive-arc@site3", "site1" }, { "@Archive-arc@hub", null },
				{ "arc@site3", null } };
		for (String[] c : cases) {
			write("ArchiveDevice: " + c[0] + "\nVersion: 1\n");
			ss.load();
			assertEquals(c[1], ss.getNextToArchiveDevice(DotcomConfig.selfDevice()), c[0]);
			assertEquals(c[0].equals("arc@site3") ? "top" : c[1], ss.getNextToStudyTop(DotcomConfig.selfDevice()), c[0]);
		}

		// Once top is DBONLY, both lookups give null until .info/order exists, and null again when
		// top is MULTICLUSTER.
		IMEnv.getDB().createStatement().execute("update devices set DBONLY='Y' where ID='top'");
		write("ArchiveDevice: @Archive-@TOP\nVersion: 1\n");
		ss.load();
		assertNull(ss.getNextToArchiveDevice(DotcomConfig.selfDevice()));
		assertNull(ss.getNextToStudyTop(DotcomConfig.selfDevice()), "not an order");
		new File(dir, ".info/order").createNewFile();
		assertEquals("top", ss.getNextToStudyTop(DotcomConfig.selfDevice()));
		IMEnv.getDB().createStatement().execute("update devices set MULTICLUSTER='Y' where ID='top'");
		assertNull(ss.getNextToStudyTop(DotcomConfig.selfDevice()));

		IMEnv.getDB().createStatement().execute("update devices set DBONLY='N' where ID='top'");
		write("OwnerDevice: site1\nStagedDevices: top site2 ct1\nArchiveDevice: @Archive-@TOP\nVersion: 1\n");
		ss.load();
		// Starting from a child_top reference, fixing leaves child_site1 and child_site2, for
		// owner site1 and staged site2.
		ReferenceCounter.createReference("STUDYDIR", STUDY, "child_top");
		ss.fixChildReferences();
		File refs = new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/STUDYDIR/" + DirHash.getHashed(STUDY));
		assertEquals(Arrays.asList("REFERRER=\"child_site1\"", "REFERRER=\"child_site2\""), Files.readAllLines(refs.toPath()));
	}
}
