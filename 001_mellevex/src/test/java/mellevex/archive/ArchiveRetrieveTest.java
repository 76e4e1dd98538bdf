/*
 * Tests the study retrieve page end to end against real DICOM peer processes and, in one test, a
 * second server VM. startPeers must run first: it clears leftovers of studies 1 to 10, resets the
 * database, starts the task daemon, writes device .rec files into CONF, indexes generated CT
 * objects into the archive storage, and waits until every peer port accepts connections. Each test
 * then sets a study's storestate.rec, requests /archive/get.jsp as admin, and polls files,
 * reference counters or the task table for the outcome. The temp directory, the peers list, the
 * admin session and the receiver port are static state shared by all tests; stopPeers destroys the
 * processes and deletes the .rec files.
 */
package mellevex.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mellevex.TestDB;
import mellevex.TestWeb;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

/**
 * The retrieve link of studies (/archive/get.jsp) as a user follows it on this server (hub).
 * dcmtk plays the peers: dcmqrscp the archive (ARCH) and a query/retrieve device (PACS), storescp
 * this server's receiver (running cases/storescpReceived.sh, whose daemon command line runs with
 * the test's classes) and a target device (WS1). The neighbour server site1 is the web
 * application in a second VM, with its own database (the test database's name + "b").
 */
class ArchiveRetrieveTest {

	/**
	 * Prefix of every UID made here: study n is UID+n, its series UID+n+".0", its object k
	 * UID+n+"."+k; study 1's second object is UID+"1.2".
	 */
	static final String UID = "1.2.826.0.1.3680043.9.7013.";
	/**
	 * The devices whose .rec files startPeers writes into CONF and stopPeers deletes.
	 */
	static final String[] CONF_FILES = { "hub", "ARCH", "PACS", "WS1" };
	/**
	 * JAVA is this JVM's executable, or "java" from PATH when the process info lacks it; with CP
	 * it starts the neighbour VM and the task daemon in the mvn shim.
	 */
	static final String JAVA = ProcessHandle.current().info().command().orElse("java"), CP = System.getProperty("java.class.path");

	/**
	 * One directory for all tests: peer storage, process logs, the dcmqrscp config, the dump file
	 * and the mvn shim.
	 */
	@TempDir
	static Path tmp;
	/**
	 * Every process start() launches, in launch order; the index also names its log file.
	 */
	static final List<Process> peers = new ArrayList<Process>();
	static TestWeb.Browser admin;
	/**
	 * Port of this server's storescp receiver, the destination the peers move objects to.
	 */
	static int receiver;

	/** The neighbour server: the web application on the port TestWeb.port, its settings from the environment. */
	public static void main(String[] args) throws Exception {
		// Starts the web application on the port of the TestWeb.port property, which the launching
		// test passes.
		TestWeb.start();
		// Joining its own thread never returns, so the VM keeps serving until the test destroys
		// it.
		Thread.currentThread().join();
	}

	@BeforeAll
	static void startPeers() throws Exception {
		for (int i = 1; i <= 10; i++) {
			// For each study, its data directory and its STUDYDIR and OBJECTFILE reference
			// counters, so earlier runs leave no state.
			for (String dir : new String[] { dir(i).toString(), IMEnvBase.getEnv("REFCOUNT_VAR") + "/STUDYDIR/" + DirHash.getHashed(UID + i),
					IMEnvBase.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + DirHash.getHashed(UID + i) }) {
				Helper.runCommandEx(new String[] { "rm", "-rf", dir }, null);
			}
		}
		TestDB.reset();
		// Sets DBONLY to 'N' on every device row.
		update(IMEnv.getDB(), "update devices set DBONLY='N'");
		TestDB.startTaskd();
		int qr = TestDB.freePort(), ws = TestDB.freePort();
		receiver = TestDB.freePort();
		Path conf = Path.of(IMEnvBase.getEnv("CONF")), qrCfg = tmp.resolve("qr.cfg");
		// ARCH and PACS get the same port, as one dcmqrscp serves both, and are told apart by AE
		// title.
		rec(conf, "hub", "ExternalRetrieve: ARCH");
		rec(conf, "ARCH", address(qr, "ARCH"));
		rec(conf, "PACS", address(qr, "PACS"));
		rec(conf, "WS1", address(ws, "WS1"));
		for (String ae : new String[] { "ARCH", "PACS", "WS1", "received" }) {
			Files.createDirectories(tmp.resolve(ae));
		}
		// Study 1 gets two objects in ARCH, studies 2 and 3 one each in PACS; no peer holds study
		// 8.
		for (int[] object : new int[][] { { 1, 1 }, { 1, 2 }, { 2, 1 }, { 3, 1 } }) {
			Path dir = tmp.resolve(object[0] == 1 ? "ARCH" : "PACS");
			run("dcmqridx", dir, object(dir, object[0], object[1]));
		}
		// HostTable lets dcmqrscp move to hub (AE MELLEVEX at the receiver) and to WS1; AETable
		// gives ARCH and PACS their storage directories.
		Files.writeString(qrCfg, "NetworkTCPPort = " + qr + "\nMaxPDUSize = 16384\nMaxAssociations = 16\nHostTable BEGIN\nhub = (MELLEVEX, 127.0.0.1, "
				+ receiver + ")\nws1 = (WS1, 127.0.0.1, " + ws + ")\nHostTable END\nVendorTable BEGIN\nVendorTable END\nAETable BEGIN\nARCH " + tmp.resolve("ARCH")
				+ " RW (200, 1024mb) ANY\nPACS " + tmp.resolve("PACS") + " RW (200, 1024mb) ANY\nAETable END\n");
		start(Map.of(), "dcmqrscp", "-c", qrCfg);
		start(Map.of(), "storescp", "-od", tmp.resolve("WS1"), ws);
		// A shim named mvn: it picks the -Dexec.args= argument, e.g. "-Dexec.args=a b" gives args
		// "a b", and runs Taskd's main with those words on the test classpath.
		Path mvn = Files.writeString(tmp.resolve("mvn"), "#!/bin/sh\nfor a; do case $a in -Dexec.args=*) args=${a#-Dexec.args=} ;; esac; done\n"
				+ "exec \"$JAVA\" -cp \"$CP\" mellevex.taskd.Taskd $args\n");
		mvn.toFile().setExecutable(true);
		// The receiver's environment puts the shim first on PATH and passes JAVA, CP and DB_URL,
		// so the script run for each received object can reach them.
		start(Map.of("PATH", tmp + ":" + System.getenv("PATH"), "JAVA", JAVA, "CP", CP, "DB_URL", IMEnvBase.getEnv("DB_URL")), "storescp", "-dhl", "-su", "in",
				"-od", tmp.resolve("received"), "-xcr", "sh cases/storescpReceived.sh #p #f #a #r", receiver);
		admin = new TestWeb.Browser("admin");
		// The peers start asynchronously; tests must not request retrieves before all three ports
		// accept connections.
		for (int port : new int[] { qr, ws, receiver }) {
			await(() -> listens(port));
		}
	}

	@AfterAll
	static void stopPeers() throws Exception {
		// Sends termination without waiting for the processes to exit.
		peers.forEach(Process::destroy);
		for (String name : CONF_FILES) {
			Files.deleteIfExists(Path.of(IMEnvBase.getEnv("CONF"), name + ".rec"));
		}
		// Both properties are set by tests; clearing them keeps later test classes unaffected.
		System.clearProperty("HTTP_PORT");
		System.clearProperty("HTTPS_PORT");
	}

	/**
	 * Device .rec content: host, port and AE title on separate lines.
	 */
	static String address(int port, String ae) {
		return "HOST: 127.0.0.1\nPORT: " + port + "\nAE_TITLE: " + ae;
	}

	static void rec(Path conf, String device, String content) throws IOException {
		Files.createDirectories(conf);
		Files.writeString(conf.resolve(device + ".rec"), content + "\n");
	}

	/** @return a new CT object of the study, made by dump2dcm */
	static Path object(Path dir, int study, int n) throws Exception {
		// The dump file is overwritten on every call; the object file is named CT.<object UID>.
		Path dump = tmp.resolve("dump.txt"), file = dir.resolve("CT." + UID + study + "." + n);
		// dump2dcm input: CT SOP class, SOP instance UID, modality, patient name Pat^<study>,
		// patient ID P<study>, study and series UIDs.
		Files.writeString(dump, "(0008,0016) UI =CTImageStorage\n(0008,0018) UI [" + UID + study + "." + n + "]\n(0008,0060) CS [CT]\n(0010,0010) PN [Pat^"
				+ study + "]\n(0010,0020) LO [P" + study + "]\n(0020,000d) UI [" + UID + study + "]\n(0020,000e) UI [" + UID + study + ".0]\n");
		run("dump2dcm", dump, file);
		return file;
	}

	static void run(Object... command) {
		String[] cmd = Arrays.stream(command).map(String::valueOf).toArray(String[]::new);
		// A non-zero exit fails the test, with the joined command line as the message.
		assertEquals(0, Helper.runCommandEx(cmd, null).getExitCode(), String.join(" ", cmd));
	}

	static Process start(Map<String, String> env, Object... command) throws IOException {
		// stdout and stderr go to tmp/<index>.log; the first process started logs to 0.log.
		ProcessBuilder pb = new ProcessBuilder(Arrays.stream(command).map(String::valueOf).toList()).redirectErrorStream(true)
				.redirectOutput(tmp.resolve(peers.size() + ".log").toFile());
		// The given variables are added to or override the inherited environment.
		pb.environment().putAll(env);
		Process p = pb.start();
		peers.add(p);
		return p;
	}

	static boolean listens(int port) {
		// Connecting succeeds only once a process listens on the port; the socket is closed at
		// once.
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Waits up to 30 s for done. */
	static void await(Callable<Boolean> done) throws Exception {
		// 300 polls of 100 ms give the 30 s; the final call after the loop lets the assertion see
		// the last state.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	static void update(Connection db, String sql, String... values) throws Exception {
		// The values bind as strings to placeholders 1 to n in order.
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	static Path dir(int study) {
		// The study's data directory as RepositoryHandler maps its UID.
		return Path.of(RepositoryHandler.getLocation(RepositoryHandler.DATA, UID + study));
	}

	static void state(int study, String content) throws IOException {
		// Replaces any earlier storestate.rec of the study entirely.
		Files.createDirectories(dir(study).resolve(".info"));
		Files.writeString(dir(study).resolve(".info/storestate.rec"), content);
	}

	static IMProperties state(Path dir) {
		IMProperties p = new IMProperties();
		// Reads the record file into properties, so assertions compare it as a map.
		p.recRead(dir.resolve(".info/storestate.rec").toString());
		return p;
	}

	static boolean referenced(int study, String referrer) {
		// Loads the study's STUDYDIR counter from disk on each call, so polling sees current
		// referrers.
		ReferenceCounter c = new ReferenceCounter("STUDYDIR", UID + study);
		c.load();
		return c.containsReferrer(referrer);
	}

	/** @return the job and command line of the task queued in the database */
	static String task(Connection db, String name) throws Exception {
		// Newest task of that name first; the result is the job name, a space, then the command.
		try (PreparedStatement ps = db.prepareStatement("select j.NAME, t.COMMAND from task t join job j using (JOBID) where t.NAME=? order by t.TASKID desc")) {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next(), name);
			// A missing task fails the test, naming the task.
			return rs.getString(1) + " " + rs.getString(2);
		}
	}

	/** @return how often the queued task whose command line names the study has failed, -1 for none */
	static int retries(int study) throws Exception {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select RETRIES from task where COMMAND like ?")) {
			// The UID is matched inside single quotes, so study 1 does not match a command quoting
			// UID+"10"; with no matching task the result is -1.
			ps.setString(1, "%'" + UID + study + "'%");
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : -1;
		}
	}

	/** @return the page of the retrieve link for the cDevStudy values ("device+study") */
	static String get(String... devStudies) throws Exception {
		// Each value becomes one repeated parameter: get("a", "b") requests
		// ?cDevStudy=a&cDevStudy=b. Values are URL-encoded, %40 for @ and + for the space before
		// the study UID.
		return admin.get("/archive/get.jsp?cDevStudy=" + String.join("&cDevStudy=", devStudies)).body();
	}

	@Test
	void archivedStudyIsStagedForTheUserAndFetchedFromTheLocalArchive() throws Exception {
		// Study 1 is marked deleted and archived on this server's archive, so the request must
		// stage it back.
		state(1, "ProcessMode: Deleted\nArchiveDevice: @Archive-hub\nVersion: 1\n");
		assertTrue(get("%40hub+" + UID + 1).contains("The retrieve of the studies has started."));
		assertEquals("admin", Files.readString(dir(1).resolve(".info/user")));
		// the archive sends the objects through the receiver; the first one ends the staging
		await(() -> Files.exists(dir(1).resolve("CT." + UID + "1.2")) && !referenced(1, "archive_@hub_get"));
		assertTrue(Files.exists(dir(1).resolve("CT." + UID + "1.1")));
		// After the retrieve the state record holds exactly these keys; StageState is gone.
		assertEquals(Map.of("ProcessMode", "Process", "ArchiveDevice", "@Archive-hub", "Retrieved", "yes", "StudyOwner", "yes", "Version", "1"), state(dir(1)));
		// registered (DcReg), the study is on the worklist again
		await(() -> admin.get("/cases/index.jsp").body().contains("Pat^1"));
	}

	@Test
	void queryRetrieveDeviceMovesTheStudyHereOrToTheTarget() throws Exception {
		assertTrue(get("PACS%40hub+" + UID + 2).contains("started"));
		// cTarget sends study 3 to WS1 instead of to this server.
		assertTrue(get("PACS%40hub+" + UID + 3 + "&cTarget=WS1").contains("started"));
		assertTrue(get("PACS%40hub+" + UID + 8).contains("started"));
		// the retrieve releases its reference when it has finished
		await(() -> Files.exists(dir(2).resolve("CT." + UID + "2.1")) && !state(dir(2)).containsKey("StageState") && Files.exists(tmp.resolve("WS1/CT." + UID + "3.1"))
				&& !referenced(2, "archive_PACS@hub_get"));
		assertEquals(Map.of("ProcessMode", "Process", "Retrieved", "yes", "StudyOwner", "yes", "Version", "1"), state(dir(2)));
		// A retrieve to another target creates no local study directory.
		assertFalse(Files.exists(dir(3)));
		// PACS does not hold study 8: the C-MOVE moves nothing and its task fails
		await(() -> retries(8) == 1);
	}

	@Test
	void objectOfAStudyStagedForAnotherDeviceIsForwardedToIt() throws Exception {
		// StagedDevices lists WS1, so an object of study 10 arriving at the receiver must be
		// passed on there.
		state(10, "ProcessMode: Process\nStageState: Staged\nRetrieved: yes\nStudyOwner: yes\nStagedDevices: WS1\nVersion: 1\n");
		run("storescu", "127.0.0.1", receiver, object(tmp, 10, 1));
		await(() -> Files.exists(tmp.resolve("WS1/CT." + UID + "10.1")));
	}

	@Test
	void neighbourRetrievesTheStudyForThisServerAndTheOwnerForwardsItsStudy() throws Exception {
		// The neighbour's database: this test database's URL with "b" appended.
		String url = IMEnvBase.getEnv("DB_URL") + "b";
		Path site1 = tmp.resolve("site1"), held = site1.resolve("data/" + DirHash.getHashed(UID + 5));
		try (Connection b = DriverManager.getConnection(url, IMEnvBase.getEnv("DB_USER"), IMEnvBase.getEnv("DB_PASSWORD"))) {
			TestDB.reset(b);
			// In the neighbour's database, site1 gets TYPE 'S' and hub TYPE 'P'; other devices
			// keep theirs.
			update(b, "update devices set TYPE=if(ID='site1','S',if(ID='hub','P',TYPE)), DBONLY='N'");
			// The neighbour reaches this server at the receiver port with AE title HUB.
			rec(site1.resolve("conf"), "hub", address(receiver, "HUB"));
			object(Files.createDirectories(held), 5, 1);
			int port = TestDB.freePort();
			// Tells this VM's web application the neighbour's HTTP port; stopPeers clears it.
			System.setProperty("HTTP_PORT", String.valueOf(port));
			// The neighbour runs this class's main with its own database, AE title, config,
			// repository, counter and temp directories under tmp/site1.
			start(Map.of("DB_URL", url, "DICOM_AE_TITLE", "SITE1", "CONF", site1 + "/conf", "REPOSITORY_DATA_DICOM", site1 + "/data", "REFCOUNT_VAR",
					site1 + "/refcount", "VAR", site1 + "/var", "TMP", site1 + "/tmp"), JAVA, "-DTestWeb.port=" + port, "-cp", CP, getClass().getName());
			await(() -> listens(port));

			// a study of site1's query/retrieve device: site1 stages it for this server and moves it to itself
			assertTrue(get("PACS%40site1+" + UID + 4).contains("started"));
			// This server records the neighbour as the study's owner.
			assertEquals("site1", state(dir(4)).getProperty("OwnerDevice"));
			Path there = site1.resolve("data/" + DirHash.getHashed(UID + 4));
			assertEquals(Map.of("StagedDevices", "hub", "ProcessMode", "Process", "StageState", "Staged", "Retrieved", "yes", "StudyOwner", "yes", "Version", "1"),
					state(there));
			assertEquals("admin", Files.readString(there.resolve(".info/user")));
			// The neighbour queued the retrieve in its own database, moving to itself ("SELF")
			// under a referrer naming PACS@site1.
			assertEquals("DELTA_QR_RETRIEVE_PRIOR " + IMEnvBase.getEnv("QR_HOME") + "/retrieve.sh -h 'PACS' -d \"SELF\" -s '" + UID + "4' -r 'archive_PACS@site1_get' -u 'admin'",
					task(b, "QR_RETRIEVE"));

			// a study site1 owns: asked through fwd2parent, site1 sends it here
			state(5, "ProcessMode: Deleted\nOwnerDevice: site1\nVersion: 1\n");
			assertTrue(get("site1+" + UID + 5).contains("started"));
			String forward = task(b, "FORWARD_STUDY");
			assertEquals("FORWARD_STUDY storescu -aet 'SITE1' -aec 'HUB' '127.0.0.1' '" + receiver + "' '" + held.resolve("CT." + UID + "5.1") + "'", forward);
			// Skipping "FORWARD_STUDY " (14 characters) leaves the storescu command, which the
			// test runs itself.
			run("sh", "-c", forward.substring(14));
			await(() -> Files.exists(dir(5).resolve("CT." + UID + "5.1")) && !state(dir(5)).containsKey("StageState"));
			assertEquals(Map.of("ProcessMode", "Process", "OwnerDevice", "site1", "Version", "1"), state(dir(5)));

			// a study site1 holds (its object registered): site1 sends it here
			Path held9 = site1.resolve("data/" + DirHash.getHashed(UID + 9));
			// Study 9 held on the neighbour: object, state record, and an OBJECTFILE counter with
			// the referrer "database".
			Files.createDirectories(held9.resolve(".info"));
			object(held9, 9, 1);
			Files.writeString(held9.resolve(".info/storestate.rec"), "ProcessMode: Process\nStudyOwner: yes\nVersion: 1\n");
			Files.writeString(Files.createDirectories(site1.resolve("refcount/OBJECTFILE/" + DirHash.getHashed(UID + 9))).resolve("CT." + UID + "9.1"),
					"REFERRER=\"database\"\n");
			assertTrue(get("site1+" + UID + 9).contains("started"));
			run("sh", "-c", task(b, "FORWARD_STUDY").substring(14));
			await(() -> Files.exists(dir(9).resolve("CT." + UID + "9.1")) && !state(dir(9)).containsKey("StageState"));
		}
	}

	@Test
	void nothingIsForwardedToARequesterThatIsNoKnownDevice() throws Exception {
		Properties unknown = new Properties();
		unknown.setProperty("ID", "nowhere");
		// A requester with an unknown ID and one with no properties at all; the test passes if
		// neither call throws.
		for (Properties peer : new Properties[] { unknown, new Properties() }) {
			new StudyRetriever(UID + 11, "hub", null, "admin").reindexAndForwardExistingObjects(new IMScriptContext(), peer);
		}
	}

	@Test
	void unreachableNeighbourIsInTheOperatorLogAndTheStudiesAreRolledBack() throws Exception {
		// HTTPS_PORT gets a port nothing listened on when chosen, so reaching the neighbour fails.
		System.setProperty("HTTPS_PORT", String.valueOf(TestDB.freePort()));
		state(7, "ProcessMode: Deleted\nVersion: 1\n");
		// Only study 7 has an archive row; it supplies the PNAME, PID and MODALITY its log entry
		// must carry.
		update(IMEnv.getDB(), "insert into archive (STYIUID, PNAME, PID, MODALITY) values (?, 'Doe^John', 'P7', 'MR')", UID + 7);
		Path log = Path.of(IMEnvBase.getEnv("LOG_OPER_FACILITY"));
		// Remembers the log's size, so only entries written by this request are checked.
		long logged = Files.exists(log) ? Files.size(log) : 0;
		assertTrue(get("PACS%40site2+" + UID + 6, "PACS%40site2+" + UID + 7).contains("<p>Cannot connect to the archive server.</p>"));
		// Rollback: study 6 gets no state record, study 7 keeps its Deleted state.
		assertFalse(Files.exists(dir(6).resolve(".info/storestate.rec")));
		assertEquals(Map.of("ProcessMode", "Deleted", "Version", "1"), state(dir(7)));
		for (int study : new int[] { 6, 7 }) {
			assertFalse(referenced(study, "archive_PACS@site2_get"));
		}
		String entries = Files.readString(log).substring((int) logged);
		assertTrue(entries.contains("archive_get[3]: qr_get STUDY USER=\"admin\" STUDY=\"" + UID + "7\" PNAME=\"Doe^John\" MODALITY=\"MR\" "
				+ "MESSAGE=\"Cannot connect to the archive server.[PACS@site2]\" PID=\"P7\"\n"), entries);
		// Study 6, with no archive row, is logged without patient fields.
		assertTrue(entries.contains("STUDY=\"" + UID + "6\" MESSAGE=\"Cannot connect to the archive server.[PACS@site2]\"\n"), entries);
	}
}
