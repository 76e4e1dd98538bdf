/*
 * Loads one part of a study's report into a flat property set at construction and then answers
 * field reads from it, sending database and study-table fields to a database source keyed by the
 * study uid. The part is chosen by the same signed index as in ReportDataSource: 0 for the main
 * report, positive for an addendum and negative for an external. The source has no repeat cursor
 * and never allows edits.
 */
package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.ReportToolbox;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

/**
 * Read-only data source over one part of a dicom report
 * (main report, addendum or external).
 */
public class ReportPartDataSource extends LayoutDataSource
	implements LayoutDataSource.InterpretationDataSource {

	private final ReportDataSource.DicomReportParts m_drp;
	private final int m_index;
	private final Properties m_intProps;
	private final DBLayoutDataSource m_dbDataSource;

	public ReportPartDataSource (IMSession imSession, String study_uid, int index)
		throws SQLException, IMException, IOException, ClassNotFoundException, InterruptedException {
		super(imSession);
		m_index = index;
		// The whole report is parsed, locally or through the proxy, and only the chosen part is
		// kept below.
		m_drp = ReportDataSource.parseDRP(null, study_uid);
		m_intProps = new Properties();

		// Index -1 picks external 0, and -2 picks external 1.
		if (m_index < 0)
			// external
			m_intProps.putAll(m_drp.m_externals.get(-1 * m_index - 1));
		else {
			if (m_index == 0) {
				// Results are copied first so that keys also present in interpretation 0 take the
				// interpretation's value.
				m_intProps.putAll(m_drp.m_results);
				m_intProps.putAll(m_drp.m_interpretations.get(m_index));
			} else
				m_intProps.putAll(m_drp.m_interpretations.get(m_index));
		}

		// Post-processing runs on the merged copy held in m_intProps.
		ReportToolbox.processInterpretation(imSession, m_intProps);

		m_dbDataSource = DBLayoutFactory.getDefaultDBLDS(imSession,"pacsStudy");
		m_dbDataSource.setRowID(Arrays.asList(new String[]{study_uid}));
	}

	public String getValue_ (FieldPointer s) {
		String source = null;
		// A field pointer without a source leaves source null and is read from the part's
		// properties, and isFinal relies on this.
		try {
			source =  s.m_source.m_stable;
		} catch (NullPointerException npe) {
		}
		// Only DB and STUDYTBL go to the database. STUDY fields are looked up in the part's
		// properties.
		if (ReportDataSource.DB.equals(source) ||ReportDataSource.STUDYTBL.equals(source)) {
			String value = null;
			try{
				value = m_dbDataSource.getValue(s.m_sfieldID);
			}
			catch(Exception ex){
				Helper.ERRORLOG("ReportPartDataSource.getValue_", "field " + s + ": " + Helper.toString(ex));
			}
			return value;
		} else {
			return m_intProps.getProperty (s.m_sfieldID);
		}
	}

	public int getRepeatCount (SourcePointer sourcePtr) {
		return 0;
	}
	public int getRepeatPointer (SourcePointer sourcePtr) {
		return 0;
	}
	public void setRepeatPointer (SourcePointer sourcePtr, int i) {
		throw (new RuntimeException ("Unimplemented method."));
	}
	public String getFormInputName (FieldPointer s){
		throw (new RuntimeException ("Unimplemented method."));
	}

	public boolean isEditable (FieldPointer fld) {
		return false;
	}
	public boolean isEditable (SourcePointer sourcePtr) {
		return false;
	}

	public boolean isMain() {
		return m_index == 0;
	}

	public boolean isAddendum() {
		return m_index > 0;
	}

	public boolean isExternal() {
		return m_index < 0;
	}

	public boolean isFinal() {
		return "APPROVED".equals (getValue (new FieldPointer ((SourcePointer)null, "statid")));
	}

}
