package cases;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

/**
 * The registration task that RegisterDicomFile.startDcreg queues for a stored object:
 * "cases.DcReg [-r] [-d] -s &lt;study&gt; -f &lt;file&gt; [-H &lt;sender&gt;]". It registers the object of the
 * study's folder in the database: its row in $OBJECTTBL, and the study's row in $STUDYTBL (patient,
 * study date and time, accession number and description from the object; received now when the row
 * is new; NUMIMG its objects), so that the study is on the worklist. The object's "database"
 * reference (OBJECTFILE) marks it registered, once. -r (a reindex), -d and -H change nothing here.
 */
public class DcReg extends IMScript {

	@Override
	protected boolean parseArguments(String[] argv, Properties props) {
		GetOpt go = new GetOpt(argv, "rds:f:H:");
		for (String c = go.getNextOption(); c != null; c = go.getNextOption()) {
			if ("s".equals(c) || "f".equals(c)) {
				props.setProperty(c, go.getArgument());
			}
		}
		return go.getError() == 0 && props.getProperty("s") != null && props.getProperty("f") != null;
	}

	/**
	 * @return 0 when the object is registered, 1 when it cannot be read or written
	 */
	@Override
	protected int runCommand(Properties props, int cyclecount, IMScriptContext context) {
		String study = props.getProperty("s"), file = props.getProperty("f");
		try {
			DicomParser parser = new DicomParser(RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + File.separator + file);
			if (!parser.parse()) {
				throw new IOException("no DICOM object");
			}
			DicomItem d = parser.getDataset();
			String time = d.getElementValue(0x0008, 0x0030), now = Helper.longToDateTime(System.currentTimeMillis());
			String studies = IMEnvBase.getEnv("STUDYTBL"), objects = IMEnvBase.getEnv("OBJECTTBL");
			IMEnv.executeUpdate("replace into " + objects + " (STYIUID, FNAME, SOPCLUID) values (?,?,?)", study, file, d.getElementValue(0x0008, 0x0016));
			IMEnv.executeUpdate("insert into " + studies + " (STYIUID, PATID, PNAME, STDATE, STTIME, MAINST, RCVDATE, RCVTIME, ORDERNUM, STYDESCR)"
					+ " values (?,?,?,?,?,0,?,?,?,?) on duplicate key update PATID=values(PATID), PNAME=values(PNAME), STDATE=values(STDATE),"
					+ " STTIME=values(STTIME), ORDERNUM=values(ORDERNUM), STYDESCR=values(STYDESCR)", study, d.getElementValue(0x0010, 0x0020),
					d.getElementValue(0x0010, 0x0010), d.getElementValue(0x0008, 0x0020), time == null || time.length() < 6 ? time : time.substring(0, 6),
					now.substring(0, 8), now.substring(8), d.getElementValue(0x0008, 0x0050), d.getElementValue(0x0008, 0x1030));
			IMEnv.executeUpdate("update " + studies + " set NUMIMG=(select count(*) from " + objects + " where STYIUID=?) where STYIUID=?", study, study);
		} catch (IOException | SQLException e) {
			Helper.ERRORLOG("DcReg", study + "/" + file + ": " + e.getMessage());
			return 1;
		}
		ReferenceCounter counter = new ReferenceCounter("OBJECTFILE", study + "/" + file);
		counter.load();
		if (!counter.containsReferrer("database")) {
			ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "database");
		}
		return 0;
	}

	/**
	 * @return the database, which the limits of the task daemon can throttle
	 */
	@Override
	protected List<String> getResources(Properties props) {
		return List.of("System.DB");
	}

	@Override
	protected String getProperty(String key, Properties props) {
		return "1PST".equals(key) ? props.getProperty("s") : super.getProperty(key, props);
	}
}
