/*
 * Abstract base for study layouts that fixes the mode flags and extra parameters at construction.
 * Every field is editable, there are no repeating rows, and form input names are the raw field
 * ids. Two static helpers load what subclasses render: staticGetWLR builds a worklist query for
 * one study, and staticGetDicomItem reads the study's report object from disk, forwarding the call
 * to the owner device when this device holds only the database.
 */
package mellevex.layout.datasource;

import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.EditToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.tables.TableDescriptor;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public abstract class StudyDataSource extends LayoutDataSource {

	public final boolean m_bIsOrderCreation;
	public final boolean m_bIsOrderEdit;
	public final boolean m_bIsShortcut;
	public final boolean m_bShortcutEdit;
	private final Properties m_extraPars; 

	public static WorklistResult staticGetWLR (IMSession imSession, String study_uid) {
		// The query selects every column EditToolbox lists and, when a study uid is given, filters
		// on SYUI. With a null uid no filter is set.
		TableDescriptor td = new TableDescriptor();
		WorklistTableParams ptbl = new WorklistTableParams(imSession.imRequest, imSession.getProfileUser());
		ptbl.setDefaultFields(EditToolbox.allDbColids.toArray(new String[0]));
		if (study_uid != null) {
			Properties pwa = new Properties();
			pwa.setProperty("SYUI", study_uid);
			ptbl.setDefaultFilters(pwa);
		}
		td.setTableParams(ptbl);
		WorklistResult worklistResult = new WorklistResult(imSession, td);
		worklistResult.setGlobal(true);
		return worklistResult;
	}

	public static DicomItem staticGetDicomItem (RMISubstitute.RMIContext ctx, String study_uid)
		throws SQLException, IOException, InterruptedException, IMException, ClassNotFoundException {

                // On a database-only device, the owner device recorded in the study's stored state
                // handles the call. A missing owner is an error, except for orders, which continue
                // to the local lookup below.
                if(DotcomConfig.selfDevice().isDbOnly()) {
                        StoreState ss = new StoreState(study_uid);
                        ss.load();
                        String device = ss.getAttribute("OwnerDevice", "NULL");
                        if (!"NULL".equals(device)) {
				return (DicomItem)RMISubstitute.invokeThere(ctx, device, StudyDataSource.class, 
						"staticGetDicomItem", new Object[] { study_uid });
			} else if (!StudyToolbox.isOrder(study_uid)) // no owner device is acceptable for orders
				throw(new IMException("Ownerdevice could not be detected for study " + study_uid));
                }

		DicomItem dItem = null;
		String fn = null;
		String dirpath = RepositoryHandler.getLocation(RepositoryHandler.DATA, study_uid);


		// Only the first row matching both the study and the report SOP class is used, and its
		// file name is joined to the study's data directory.
		try (PreparedStatement st = IMEnv.getDB().prepareStatement("select FNAME from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? AND SOPCLUID=?")) {
			st.setString(1, study_uid);
			st.setString(2, IMEnvBase.getEnv("PBREPORT_SOPCLASS"));
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				fn = dirpath + "/" + rs.getString("FNAME");
			}
			rs.close();
		}

		// When no row matched, no file is parsed and null is returned.
		if (fn != null) {
			DicomParser dp = new DicomParser(fn);
			dp.parse();
			dItem = DicomFile.createDicomFile(dp).getDicomParser().getDataset();
		}

		return dItem;
	}

	protected StudyDataSource (IMSession imSession,  
							boolean bIsOrderCreation,
							boolean bIsOrderEdit,
							boolean bIsShortcut,
							boolean bShortcutEdit,
							Properties extraPars
	) {
		super (imSession);

		m_bIsOrderCreation = bIsOrderCreation;
		m_bIsOrderEdit = bIsOrderEdit;
		m_bIsShortcut = bIsShortcut;
		m_bShortcutEdit = bShortcutEdit;
		m_extraPars = extraPars;
	}

	public Properties getExtraPars() {
		return m_extraPars;
	}

	public String getFormInputName (FieldPointer fld){
		return fld.m_sfieldID;
	}

	public int getRepeatCount( SourcePointer sourcePt){
		return 0;
	}
	public int getRepeatPointer(SourcePointer sourcePt){
		return 0;
	}

	public boolean isEditable( FieldPointer fld){
		return true;
	}

	public boolean isEditable( SourcePointer sourcePt){
		return true;
	}

	public void setRepeatPointer(SourcePointer sourcePt,int iPtr ){
		throw (new RuntimeException ("Unimplemented method."));
	}

}
