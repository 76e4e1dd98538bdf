/*
 * Exercises DBLayoutDataSource over the studies table with objects joined under it. It covers
 * reading values, repeat pointers, form input names, editability, applying form data, filtered row
 * sets and system values. DBLDSEntry keeps an edited record tree across requests through a
 * temporary file and saves it. Further tests cover joins on several fields and the SQL result
 * wrappers in each mode. The database is reset before each test because the tests write to it.
 */
package mellevex.layout.datasource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mellevex.TestDB;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.imtables.DBLDSWrapperStrictSqlResult;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

class DBLayoutDataSourceTest {

	static final String S1 = "1.2.840.1.1";

	/** @return the session of admin, with an empty request */
	static IMSession session() {
		IMSession session = new IMSession();
		session.regID = "admin";
		session.regRights = "AEIR";
		session.imRequest = new IMRequest();
		return session;
	}

	/**
	 * JUnit makes a new instance for each test, so repeat pointers, editable flags and entries set
	 * on this source never carry over between tests.
	 */
	final DBLayoutDataSource m_ds = DBLayoutFactory.getDefaultDBLDS(session(), "pacsStudy");

	@BeforeEach
	void loadData() throws Exception {
		TestDB.reset();
	}

	@Test
	void joinedTablesAreReadRepeatedEditedAndWrittenBack() throws Exception {
		m_ds.setRowID(List.of(S1));
		// toString shows the nesting: the studies source with the objects source inside it.
		assertEquals("DBLDS(studies){DBLDS(objects){}}", m_ds.toString());
		assertEquals("Doe^Jane", m_ds.getValue("PANM"));
		assertEquals(S1, m_ds.getValue("SSUI"), "calculated");
		assertEquals(2, m_ds.getRepeatCount("objects"));
		// Pointer 1 selects the study's second object.
		m_ds.setRepeatPointer("objects", 1);
		assertEquals("im2.dcm", m_ds.getValue("OFNM"));
		FieldPointer sop = new FieldPointer("objects", "OSOP");
		String name = m_ds.getFormInputName(sop);
		// The name is fip:, the table, the record key and the column, with the key's parts joined
		// by a comma; field2COLID and field2Table split a name back.
		assertEquals("fip:objects:1.2.840.1.1,im2.dcm:OSOP", name);
		assertEquals("OSOP", DBLayoutDataSource.field2COLID(name));
		assertEquals("objects", DBLayoutDataSource.field2Table(name));
		assertTrue(m_ds.isEditable(sop));
		assertFalse(m_ds.isEditable(new FieldPointer("studies", "SSUI")), "calculated");
		// setEditable switches a whole table off, overriding the column's own editability.
		m_ds.setEditable("objects", false);
		assertFalse(m_ds.isEditable(sop));

		// Keys are table, record key and column; values are old and new. Array keys hash by
		// identity, so every entry stays separate.
		Map<String[], String[]> form = new HashMap<String[], String[]>();
		// A key built from the study UID and a file name not yet stored, with empty old values,
		// adds a new object record.
		String newObject = FieldInstancePointer.encode(List.of(S1, "x.dcm"));
		form.put(new String[] { "studies", S1, "PANM" }, new String[] { "Doe^Jane", "Doe^Janet" });
		form.put(new String[] { "objects", newObject, "SYUI" }, new String[] { "", S1 });
		form.put(new String[] { "objects", newObject, "OFNM" }, new String[] { "", "x.dcm" });
		assertTrue(m_ds.applyFormData(form));
		// Reloading the row is needed so the reads show what was stored, not what the source held
		// before.
		m_ds.setRowID(List.of(S1));
		assertEquals("Doe^Janet", m_ds.getValue("PANM"));
		assertArrayEquals(new String[] { "im1.dcm", "im2.dcm", "x.dcm" }, m_ds.getAllValues("OFNM"));
		form.clear();
		// Clearing the number STAT from 80 stores null, and applyFormData still reports a change.
		form.put(new String[] { "studies", S1, "STAT" }, new String[] { "80", "" });
		assertTrue(m_ds.applyFormData(form), "a cleared number alone");
		m_ds.setRowID(List.of(S1));
		assertNull(m_ds.getValue("STAT"));

		Properties filters = new Properties();
		filters.setProperty("PAID", "P1");
		// Patient P1 has two studies, and the descending sort on SYDT puts S1 first.
		m_ds.setRowIDs(null, filters, List.of("d_SYDT"), true, null);
		assertArrayEquals(new String[] { S1, "1.2.840.1.2" }, m_ds.getAllValues("SYUI"));

		try (Statement st = IMEnv.getDB().createStatement()) {
			// Every group gets the same radar ID, so the admin's group reads G1.
			st.execute("UPDATE Groups SET RADARGUID='G1'");
		}
		assertEquals(List.of("radiology", "G1"), m_ds.getValues(List.of(new FieldPointer("SystemUser", "UGRP"), new FieldPointer("SystemMisc", "RadarGUID"))),
				"system values: the user's, the radar ID of the user's group");
	}

	@Test
	void entryKeepsTheEditedRecordTreeBetweenRequestsAndSavesIt() throws Exception {
		DBLDSEntry entry = new DBLDSEntry(m_ds);
		// Each entry gets its own file name, and the names differ even before either file is
		// written.
		assertNotEquals(entry.getEntryName(session()), new DBLDSEntry(m_ds).getEntryName(session()), "each entry its own file, named before either is written");
		entry.initFromDB(S1);
		m_ds.setEntry(entry);
		// An empty objects record is added under the root, giving three objects; pointer 2 selects
		// it so the form name below points at the new record.
		entry.addRecord("objects", entry.getRootRecord());
		m_ds.setRepeatPointer("objects", 2);
		IMRequest post = new IMRequest();
		post.setProperty(m_ds.getFormInputName(new FieldPointer("objects", "OFNM")), "new.dcm");
		post.setProperty(m_ds.getFormInputName(new FieldPointer("studies", "PANM")), "Doe^J");
		// The TMP folder is created so writeTmpFile has somewhere to write.
		new File(IMEnvBase.getEnv("TMP")).mkdirs();
		// The entry written out and read back stands in for the one kept between two requests; the
		// request's values are applied to the reread copy.
		entry = DBLDSEntry.readTmpFile(session(), DBLDSEntry.writeTmpFile(session(), entry), m_ds);
		m_ds.setEntry(entry);
		entry.initFromRequest(post);
		entry.removeRecord("objects", List.of(S1, "im1.dcm"));
		assertEquals(3, entry.saveToDB().size(), "PANM, the new object's SYUI and OFNM, nothing of the removed one");

		// Reloading from the database shows the new name, im1.dcm gone and new.dcm added after
		// im2.dcm.
		entry.initFromDB(S1);
		assertEquals("Doe^J", m_ds.getValue("PANM"));
		List<String> objects = new ArrayList<String>();
		for (int i = 0; i < m_ds.getRepeatCount("objects"); i++) {
			m_ds.setRepeatPointer("objects", i);
			objects.add(m_ds.getValue("OFNM"));
		}
		assertEquals(List.of("im2.dcm", "new.dcm"), objects);
	}

	@Test
	void recordsJoinedOnSeveralFieldsFollowEachParentRow() throws Exception {
		try (Statement st = IMEnv.getDB().createStatement()) {
			st.execute("INSERT INTO job (JOBID, NAME, QUEUE, CREATED, USERID, PEER, STUDY) VALUES (1, 'a', 'Running', '2024-01-01', 'u', NULL, 's'),"
					+ " (2, 'b', 'Running', '2024-01-01', 'u', 'p', 's')");
			String columns = "JOBID, NAME, QUEUE, CREATED, USERID, PEER, STUDY";
			// Each subjob copies its job with SUBJOBID s plus JOBID; job 1 has a null PEER.
			st.execute("INSERT INTO subjob (SUBJOBID, " + columns + ") SELECT CONCAT('s', JOBID), " + columns + " FROM job");
		}
		DBLayoutDataSource ds = new DBLayoutDataSource(session(), null, List.of("job", "subjob"), null, null, "job");
		ds.setRowIDs(null, new Properties(), List.of("a_1JID"), true, null);
		assertArrayEquals(new String[] { "1", "2" }, ds.getAllValues("1JID"));
		// Only job 2's subjob joins, because job 1's null PEER matches no row.
		assertArrayEquals(new String[] { "s2" }, ds.getAllValues("1SID"), "a null join value joins nothing, as for one record");
	}

	/** @return the rows' study, patient and objects */
	static List<String> rows(Result result) {
		List<String> rows = new ArrayList<String>();
		while (result.next()) {
			// One string per row, as study, patient and the row's object names joined by commas.
			rows.add(result.getValue("SYUI") + ":" + result.getValue("PANM") + ":" + String.join(",", result.getValues("OFNM")));
		}
		return rows;
	}

	@Test
	void wrappersSelectTheRecordsOfAJoinedQueryInEachMode() throws Exception {
		TableParams params = new TableParams();
		params.setFields(new String[] { "SYUI", "PANM", "OFNM" });
		params.setSort(new String[] { "d_SYDT", "a_OFNM" });
		params.getFilters().setProperty("PAID", "P1");
		TableDescriptor td = new TableDescriptor();
		td.setTableParams(params);
		// By default and in RECORD_MODE, each study is one row with its objects gathered, and a
		// study with no objects has an empty list.
		List<String> records = List.of("1.2.840.1.2:Doe^Jane:", S1 + ":Doe^Jane:im1.dcm,im2.dcm");
		assertEquals(records, rows(new DBLDSWrapperNatSqlResult(td, m_ds)));
		assertEquals(records, rows(new DBLDSWrapperNatSqlResult(td, m_ds, DBLDSWrapperNatSqlResult.RECORD_MODE)));
		// SQL_11_MODE gives one row per joined object instead.
		assertEquals(List.of("1.2.840.1.2:Doe^Jane:", S1 + ":Doe^Jane:im1.dcm", S1 + ":Doe^Jane:im2.dcm"),
				rows(new DBLDSWrapperNatSqlResult(td, m_ds, DBLDSWrapperNatSqlResult.SQL_11_MODE)));

		// The strict wrapper keeps only studies with an object matching im2*, yet the row still
		// lists all the study's objects; countAll counts that one study.
		params.getFilters().setProperty("OFNM", "im2*");
		DBLDSWrapperStrictSqlResult strict = new DBLDSWrapperStrictSqlResult(td, m_ds);
		assertEquals(List.of(S1 + ":Doe^Jane:im1.dcm,im2.dcm"), rows(strict));
		assertEquals(1, strict.countAll());
		assertTrue(strict.getSelectQuery().contains("FROM studies LEFT JOIN objects ON studies.STYIUID=objects.STYIUID WHERE"), strict.getSelectQuery());
	}
}
