package mellevex.layout.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mellevex.TestDB;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;

class DBLayoutDataSourceTest {

	static IMSession session() {
		IMSession s = new IMSession();
		s.regID = "admin";
		s.regRights = "AI";
		return s;
	}

	@BeforeEach
	void loadData() throws Exception {
		TestDB.reset();
	}

	@Test
	void scratch2() throws Exception {
		java.util.Properties p = new java.util.Properties();
		p.setProperty("text", "No findings.\nLine 2"); p.setProperty("statid", "APPROVED");
		mellevex.jsputil.ReportToolbox.saveInterpretation("1.2.840.1.1", 0, p);
		p = new java.util.Properties(); p.setProperty("text", "Addendum");
		mellevex.jsputil.ReportToolbox.saveInterpretation("1.2.840.1.1", 1, p);
		ReportDataSource.DicomReportParts drp = ReportDataSource.parseDRP(null, "1.2.840.1.1");
		ReportDataSource r = new ReportDataSource(session(), drp.m_interpretations, drp.m_externals, "1.2.840.1.1");
		System.out.println(r.getValue(new FieldPointer("report", "text")) + r.isReportFinal() + r.getRepeatCount(new mellevex.layout.datasource.pointer.SourcePointer("addendum")));
		r.setRepeatPointer(new mellevex.layout.datasource.pointer.SourcePointer("addendum"), 0);
		System.out.println(r.getValue(new FieldPointer("addendum", "text")) + r.isFinal() + r.getFormInputName(new FieldPointer("addendum", "text")) + r.getValue(new FieldPointer("study", "PANM")) + r.isEditable(new FieldPointer("report", "text")) + r.isEditable(new FieldPointer("addendum", "text")));
		ReportPartDataSource rp = new ReportPartDataSource(session(), "1.2.840.1.1", 1);
		System.out.println(rp.getValue(new FieldPointer("x", "text")) + rp.getValue(new FieldPointer("x", "statustext")) + rp.isFinal() + rp.getValue(new FieldPointer("database", "PAID")));
	}

	@Test
	void scratch3() throws Exception {
		NotifyDataSource n = new NotifyDataSource(session(), "l", "ld", List.of("1.2.840.1.1", "1.2.840.1.3"), "W");
		System.out.println(n.getValue(new FieldPointer("study", "PANM")) + n.showReport() + n.getRepeatCount(new mellevex.layout.datasource.pointer.SourcePointer("study")));
		n.setRepeatPointer(new mellevex.layout.datasource.pointer.SourcePointer("study"), 1);
		System.out.println(n.getValue(new FieldPointer("study", "PANM")) + n.showReport() + n.getValue(new FieldPointer("user", "rights")));
		mellevex.tables.TableDescriptor td = mellevex.TestRow.descriptor();
		mellevex.http.IMRequest rq = new mellevex.http.IMRequest(); rq.setProperty("cFilter_PAID", "P1"); rq.setProperty("cSort", "a_SYDT"); rq.setProperty("cFields", "PANM,SDAT");
		td.setTableParams(new mellevex.tables.TableParams(rq));
		mellevex.imtables.WorklistResult w = new mellevex.imtables.WorklistResult(session(), td);
		ResultDataSource rd = new ResultDataSource(session(), w);
		System.out.println(rd.getRepeatCount(null) + rd.getValue("SDAT"));
		rd.setRepeatPointer(null, 1);
		System.out.println(rd.getRepeatPointer(null) + rd.getValue("SDAT"));
		rd.setRepeatPointer(null, 0);
		System.out.println(rd.getRepeatPointer(null) + rd.getValue("SDAT"));
		DummyLayoutDataSource d = new DummyLayoutDataSource(session());
		System.out.println(d.getValueDef(new FieldPointer("studies", "PANM"), null) + "|" + d.getValue(new FieldPointer("studies", "PANM")));
	}

	@Test
	void scratch4() throws Exception {
		PatientFolderDataSource p = new PatientFolderDataSource("1.2.840.1.2", session(), false);
		System.out.println(p.getRepeatCount(null) + p.getValue("SYUI") + p.getBaseValue("SDAT") + p.isRelevant("1.2.840.1.1") + p.isRelevant("1.2.840.1.2") + p.getBaseStudy() + p.isLocalOnly() + p.getRecordSource());
		p.setRepeatPointer(null, 1);
		System.out.println(p.getValue("SYUI") + p.getBaseValue("SYUI") + p.getValue("SYUI"));
		p = new PatientFolderDataSource("1.2.999.1", session(), true);
		System.out.println(p.getRepeatCount(null) + p.getValue("SYUI") + p.getBaseStudy() + p.isLocalOnly());
		p.setToBase();
	}

	@Test
	void scratch() throws Exception {
		DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(session(), "pacsStudy");
		ds.setRowID(List.of("1.2.840.1.1"));
		System.out.println(ds + " " + ds.getValue("PANM") + " " + ds.getRepeatCount("objects") + " " + ds.getValue("OFNM") + " " + ds.getValue("SSUI"));
		ds.setRepeatPointer("objects", 1);
		System.out.println(ds.getValue("OFNM") + " " + ds.getFormInputName(new FieldPointer("objects", "OSOP")) + " " + ds.isEditable(new FieldPointer("objects", "OSOP")));
		Properties f = new Properties();
		f.setProperty("PAID", "P1");
		ds.setRowIDs(null, f, List.of("d_SYDT"), true, null);
		System.out.println(ds.getRepeatCount("studies") + " " + java.util.Arrays.toString(ds.getAllValues("SYUI")) + java.util.Arrays.toString(ds.getAllValues("OFNM")));
		java.util.Map<String[], String[]> m = new java.util.HashMap<>();
		m.put(new String[] {"studies", "1.2.840.1.1", "PANM"}, new String[] {"Doe^Jane", "Doe^Janet"});
		m.put(new String[] {"objects", "1.2.840.1.1,x.dcm", "SYUI"}, new String[] {"", "1.2.840.1.1"});
		m.put(new String[] {"objects", "1.2.840.1.1,x.dcm", "OFNM"}, new String[] {"", "x.dcm"});
		System.out.println(ds.applyFormData(m));
		ds = DBLayoutFactory.getDefaultDBLDS(session(), "pacsStudy");
		DBLDSEntry e = new DBLDSEntry(ds);
		e.initFromDB("1.2.840.1.1");
		ds.setEntry(e);
		System.out.println(e + " " + ds.getValue("PANM") + ds.getRepeatCount("objects"));
		ds.setRepeatPointer("objects", 2);
		String n = ds.getFormInputName(new FieldPointer("objects", "OSOP"));
		DBLDSRecord r = e.addRecord("objects", e.getRootRecord());
		ds.setRepeatPointer("objects", 3);
		String n2 = ds.getFormInputName(new FieldPointer("objects", "OFNM"));
		mellevex.http.IMRequest rq = new mellevex.http.IMRequest();
		rq.setProperty(n, "9.9"); rq.setProperty(n2, "new.dcm");
		rq.setProperty(ds.getFormInputName(new FieldPointer("studies", "PANM")), "Doe^J");
		e.initFromRequest(rq);
		e.removeRecord("objects", List.of("1.2.840.1.1", "im1.dcm"));
		System.out.println(n + " " + n2 + " " + e + e.saveToDB());
		e.initFromDB("1.2.840.1.1");
		System.out.println(e);
	}
}
