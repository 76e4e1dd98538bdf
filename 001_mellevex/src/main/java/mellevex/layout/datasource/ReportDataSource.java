/*
 * Serves layout fields for a study's report from three kinds of data: the main report and its
 * addenda in an interpretations list, external reports in an externals list, and study columns
 * read through a database data source keyed by the study uid. Field reads pick the list entry from
 * a cursor that setRepeatPointer moves, so a layout renders one addendum or external at a time.
 * Editability depends on the approval status read from those entries. parseDRP produces the three
 * lists, either locally or by forwarding the call to a proxy.
 */
package mellevex.layout.datasource;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMSession;
import mellevex.jsputil.ReportToolbox;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

public class ReportDataSource extends LayoutDataSource implements LayoutDataSource.InterpretationDataSource {

	// source names
	public static final String STUDY		=	"study";
 	public static final String DB		=	"database";
	public static final String STUDYTBL		=	DBLayoutFactory.studyTable;
 	public static final String REPORT			=	"report";
	public static final String ADDENDUM		=	"addendum";
	public static final String INTERPRETATION		=	"interpretation";
	public static final String EXTERNAL		=	"external";

	Vector<Properties> m_interpretations;
	Vector<Properties> m_externals;

	DBLayoutDataSource m_dbDataSource;

	private int m_iaddendumNum;

	private int m_iexternalNum;

	/**
	 * Holder for one parsed report: the overall results plus the interpretation and external
	 * property lists. It is what parseDRP returns, including from the remote invocation path.
	 */
	public static class DicomReportParts implements java.io.Serializable {
		public final Properties m_results = new Properties();
		public final Vector<Properties> m_interpretations  = new Vector();;
		public final Vector<Properties> m_externals = new Vector();
	}

	/**
	 * When Dotcom reports a proxy for the study, this same method is called there by name.
	 * Otherwise ReportToolbox.parseReport fills a fresh holder in place.
	 */
	public static DicomReportParts parseDRP (RMISubstitute.RMIContext ctx, String suid)
		throws SQLException, IMException, IOException, ClassNotFoundException, InterruptedException {
		String prox = Dotcom.getProxyID(null, suid, false);
		if (prox != null)
			return (DicomReportParts)RMISubstitute.invokeThere(ctx, prox, ReportDataSource.class,
								"parseDRP", new Object[] { suid });
		else {
			DicomReportParts ret = new DicomReportParts();
			ReportToolbox.parseReport(suid, ret.m_results, ret.m_interpretations, ret.m_externals);
			return ret;
		}
	}




	/**
	 * All-in-one constructor. 
	 *
	 */
	public ReportDataSource (IMSession imSession, Vector<Properties> interpretations, Vector<Properties> externals, String study_uid) {
		super(imSession);		

		m_interpretations =  interpretations;
		m_externals =  externals;

		// Without a study uid no database source is made, and database fields then read as null.
		if(study_uid!=null){
			m_dbDataSource = DBLayoutFactory.getDefaultDBLDS(imSession,"pacsStudy");
			m_dbDataSource.setRowID(Arrays.asList(new String[]{study_uid}));
		}
		// Both cursors start at zero, so before any setRepeatPointer call addendum fields read
		// interpretation 0, the main report.
		m_iaddendumNum =  0;

		m_iexternalNum =  0;


	}

	protected static Properties getInterpretation (int iaddendumNum, Vector<Properties> interpretations, Vector<Properties> externals) {
		return getInterpretation ( iaddendumNum, false, interpretations, externals);
		
	}

	/**
	 * One signed index selects the entry: zero and above select interpretations, and negatives
	 * select externals as -n-1, so -1 gives external 0 and -3 gives external 2. When bIsReport is
	 * true, interpretation 0 is returned whatever the index.
	 */
	protected static Properties getInterpretation (int iaddendumNum, boolean bIsReport, Vector<Properties> interpretations, Vector<Properties> externals) {
		if (bIsReport) {
			return interpretations.get (0);
		}

		Properties p = null;

		if (iaddendumNum > -1)
			p = interpretations.get (iaddendumNum);

		else 
			p = externals.get (-1*iaddendumNum-1);

		return p;
	 }

	public String getValue_ (FieldPointer s) {
		String source =  s.m_source.m_stable;
		String value = null;

		// REPORT reads interpretation 0, and ADDENDUM and INTERPRETATION read the entry under the
		// addendum cursor. EXTERNAL converts the external cursor to the negative encoding, so
		// cursor 2 becomes -3 and reads external 2.
		if (source.equals (ADDENDUM) || INTERPRETATION.equals (source) || source.equals (REPORT) || source.equals (EXTERNAL)) {
			Properties interpretation = null;

			if (source.equals (REPORT)) {
				interpretation = getInterpretation (0, m_interpretations, m_externals);
			} else if (source.equals (ADDENDUM) || INTERPRETATION.equals (source)) {
				
				// The addendum cursor already holds an interpretation index, because
				// setRepeatPointer stores row+1.
				interpretation = getInterpretation (m_iaddendumNum, m_interpretations, m_externals);
			} else if (source.equals (EXTERNAL)) {
			
				// external
				interpretation = getInterpretation (-1*m_iexternalNum-1, m_interpretations, m_externals);
			} else {
				throw (new RuntimeException ("invalid field: " + s));
			} 

			value = interpretation.getProperty (s.m_sfieldID);
		}
		
		// db field
		if(source.equals(STUDY) || DB.equals(source) ||STUDYTBL.equals(source)) {
			// Database sources return null when no study uid was given. Lookup failures are logged
			// and also yield null.
			if(m_dbDataSource==null)
				return null;
			try{
				value = m_dbDataSource.getValue(s.m_sfieldID);
			}
			catch(Exception ex){
				Helper.ERRORLOG("ReportDataSource.getValue_", "field " + s + ": " + Helper.toString(ex));
			}
			return value;
		}
		// Sources not handled above return null.
		return value;
	}
		
	
	/**
	 * With three interpretations this reports 2 addendum rows. With no list it returns -1 for
	 * addenda and 0 for externals, and any other source gets -1.
	 */
	public int getRepeatCount(SourcePointer sourcePtr){
		// interpretations are numbered 0..n, where 0 is the main report;
		// addendums are interpretations 1..n and get repeat indexes 0..n-1.
		// externals get repeat indexes 0..m-1.
		if (ADDENDUM.equals( sourcePtr.m_stable)){
			if( m_interpretations!= null)
				return -1+ m_interpretations.size();
			return -1;
		}
		else if(EXTERNAL.equals(sourcePtr.m_stable)){
			if( m_externals!= null)
				return -0+m_externals.size();
			return 0;
		}
		return -1;
	}
		// repeat row source should match source ptr
	public int getRepeatPointer(SourcePointer sourcePtr){
		// This is the inverse of setRepeatPointer for addenda: cursor 1 is reported as row 0.
		if (ADDENDUM.equals( sourcePtr.m_stable)){
			if( m_interpretations!= null)
				return m_iaddendumNum-1;
			return 0;
		}
		else if(EXTERNAL.equals(sourcePtr.m_stable)){
			if( m_externals!= null)
				return m_iexternalNum; // current external index
			return 0;
		}
		return -1;
	}
	/**
	 * Addendum row r maps to interpretation r+1 because interpretation 0 is the main report, so
	 * row 0 reads interpretation 1. External rows are stored as given, and other sources leave
	 * both cursors unchanged.
	 */
	public void setRepeatPointer(SourcePointer sourcePtr,int rowNumb){

		if (ADDENDUM.equals( sourcePtr.m_stable)){
			m_iaddendumNum = rowNumb+1;// loop through addendums
		}

		if(EXTERNAL.equals(sourcePtr.m_stable)){
			m_iexternalNum = rowNumb; // loop through Externals
		}
	}

	/**
	 * Reads the status of the addendum under the cursor, not of the main report.
	 */
	public boolean isFinal() {
		return "APPROVED".equals (getValue (new FieldPointer (ADDENDUM, "statid")));
	}

	public boolean isReportFinal () {
		return "APPROVED".equals (getValue (new FieldPointer (REPORT, "statid")));
	}
	
	public String getFormInputName(FieldPointer s){
			String source =  s.m_source.m_stable;

			// need to append interpertation number if needed

			String pre = "";
	
			// Addendum inputs get a prefix from the current entry's InterpretationNum, so field
			// "text" of interpretation 2 becomes "int2_text" and inputs of different addenda on
			// one form stay distinct.
			if (source.equals (ADDENDUM) || INTERPRETATION.equals (source))
				pre = "int" + getValue (new FieldPointer (ADDENDUM, "InterpretationNum")) + "_";

			return pre + s.m_sfieldID;	
		}
	
	public boolean isEditable( FieldPointer fld){
		return isEditable(fld.m_source);
	}
	public boolean isEditable( SourcePointer sourcePtr){
	
		String source =  sourcePtr.m_stable;

		// External and database fields are never editable. The main report stays editable until
		// its status is APPROVED, and any other source follows the approval status of the current
		// addendum.
		if (source.equals (EXTERNAL)  || source.equals (STUDY) || DB.equals(source) ||STUDYTBL.equals(source)) 
			return false;
		else if (source.equals (REPORT))
			return !isReportFinal();
		else
			return !isFinal();
	}

}
