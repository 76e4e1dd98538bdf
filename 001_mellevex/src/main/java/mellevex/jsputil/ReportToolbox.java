package mellevex.jsputil;

import mellevex.imsession.IMSession;
import mellevex.util.LocalizedMessage;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

/**
 * A study's report, kept in the study's folder of the repository (.info/report): its results
 * (results.properties), its interpretations, the first the main report and the others its
 * addendums (0.properties, 1.properties …), and the reports of external studies
 * (external1.properties …), each a properties file of the report's fields, e.g. statid (DRAFT,
 * APPROVED) and text.
 */
public class ReportToolbox {

	private static File getReportFile(String suid, String part) {
		return new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, suid) + "/.info/report/" + part + ".properties");
	}

	private static Properties read(File file) throws IOException {
		Properties part = new Properties();
		if (file.isFile()) {
			try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				part.load(in);
			}
		}
		return part;
	}

	/**
	 * Reads the study's report; the main report is empty when the study has none yet. Each
	 * interpretation has its number in InterpretationNum.
	 */
	public static void parseReport(String suid, Properties results, Vector<Properties> interpretations, Vector<Properties> externals) throws IOException {
		results.putAll(read(getReportFile(suid, "results")));
		for (int i = 0; i == 0 || getReportFile(suid, String.valueOf(i)).isFile(); i++) {
			Properties interpretation = read(getReportFile(suid, String.valueOf(i)));
			interpretation.setProperty("InterpretationNum", String.valueOf(i));
			interpretations.add(interpretation);
		}
		for (int i = 1; getReportFile(suid, "external" + i).isFile(); i++) {
			externals.add(read(getReportFile(suid, "external" + i)));
		}
	}

	/**
	 * Writes the fields into the interpretation (0 the main report, a new number a new addendum).
	 */
	public static void saveInterpretation(String suid, int num, Properties fields) throws IOException {
		File file = getReportFile(suid, String.valueOf(num));
		Properties interpretation = read(file);
		interpretation.putAll(fields);
		interpretation.remove("InterpretationNum");
		file.getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			interpretation.store(out, null);
		}
	}

	/**
	 * Completes an interpretation for showing it: an unset status is a draft, and statustext is
	 * the status's name.
	 */
	public static void processInterpretation(IMSession session, Properties interpretation) {
		String status = interpretation.getProperty("statid", "DRAFT");
		interpretation.setProperty("statid", status);
		interpretation.setProperty("statustext", LocalizedMessage.getSimpleMessage("REPORT_STATUS_" + status));
	}
}
