/*
 * Study data source for a single study. Every field read is handed to EditToolbox.getValue with
 * the order-creation flag, the study's DICOM dataset and its worklist row, while the mode flags,
 * extra parameters, editability and repeat behaviour come from StudyDataSource.
 */
package mellevex.layout.datasource;

import mellevex.dicom.DicomItem;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.EditToolbox;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.util.Properties;

public class SingleStudyDataSource extends StudyDataSource {

	private	final DicomItem m_dItem;	// for rendering study
	private final WorklistResult m_result; // for rendering study

	public SingleStudyDataSource (
							IMSession imSession, 
							boolean bIsOrderCreation,
							boolean bIsOrderEdit,
							boolean bIsShortcut,
							boolean bShortcutEdit,
							DicomItem dItem,
							WorklistResult result,
							Properties extraPars
	) {
		super (imSession, bIsOrderCreation, bIsOrderEdit, bIsShortcut, bShortcutEdit, extraPars);

		m_dItem = dItem;
		m_result = result;
	}

	public String getValue_ (FieldPointer s) {

		return 	EditToolbox.getValue(s.m_sfieldID, m_bIsOrderCreation, m_dItem, m_result);

	}
}
