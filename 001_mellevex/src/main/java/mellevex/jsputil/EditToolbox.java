package mellevex.jsputil;

import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomSequence;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.util.IMLock;
import mellevex.util.LocalizedMessage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The editing of a study's record.
 */
public class EditToolbox {

	/** the fields of the study form that the studies table holds */
	public static final List<String> allDbColids = List.of("SYUI", "SONR", "PAID", "PANM", "SDAT", "STIM", "STAT");

	/** the DICOM attribute (group &lt;&lt; 16 | element) of the study form's fields that have one */
	private static final Map<String, Integer> TAGS = Map.of("SONR", 0x00080050, "PAID", 0x00100020, "PANM", 0x00100010, "SDAT", 0x00080020,
			"STIM", 0x00080030);

	/**
	 * @param item the data set of the study's PbR object, whose edit sequence (F215,1062) holds the
	 *            study's edited attributes; null for none
	 * @return the field's edited value, else (but for a new order) its value in the worklist row
	 */
	public static String getValue(String colid, boolean orderCreation, DicomItem item, WorklistResult result) {
		Integer tag = TAGS.get(colid);
		DicomSequence edits = item == null ? null : (DicomSequence) item.getElement(0xF215, 0x1062);
		String value = tag == null || edits == null || edits.getItems().isEmpty() ? null
				: edits.getItems().firstElement().getElementValue(tag >>> 16, tag & 0xFFFF);
		return value != null || orderCreation || result == null ? value : result.getValue(colid);
	}

	/**
	 * Checks that the session's user may edit the study: the user has the right E, the study is in
	 * the studies table, and its lock, if held, is held by the user or by the user who submits or
	 * approves the edit.
	 *
	 * @param submitID the login of the user who submits the edit, "" for none
	 * @param approverID the login of the user who approves it, "" for none
	 * @throws IMGeneralException why the study may not be edited
	 */
	public static void isStudyEditable(IMSession session, String syui, String submitID, String approverID) throws IMGeneralException {
		String reason = null;
		if (!session.hasRight("E")) {
			reason = LocalizedMessage.getSimpleMessage("EDIT_NO_RIGHT");
		} else {
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
				ps.setString(1, syui);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						reason = LocalizedMessage.getSimpleMessage("EDIT_NO_STUDY");
					}
				}
			} catch (SQLException e) {
				reason = e.getMessage();
			}
		}
		String owner = IMLock.createLocalStudyLock(syui, session).getLockOwner();
		if (reason == null && owner != null && !owner.equals(session.regID) && !owner.equals(submitID) && !owner.equals(approverID)) {
			reason = LocalizedMessage.getCompoundMessage("EDIT_LOCKED", new Format[1], new Object[] { owner }, false);
		}
		if (reason != null) {
			throw new IMGeneralException(session, reason, "/cases/index.jsp", LocalizedMessage.getSimpleMessage("GENERIC_EDIT"), null);
		}
	}

	/**
	 * Writes the study form's posted fields (named by their colids) that the studies table holds
	 * into the study's row.
	 *
	 * @return whether the row was written
	 */
	public static boolean saveStudy(IMSession session, String syui) {
		DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(session, "pacsStudy");
		ds.setRowID(List.of(syui));
		Map<String[], String[]> changes = new HashMap<String[], String[]>();
		for (String colid : allDbColids) {
			String value = session.imRequest.getVal(colid);
			if (value != null && !"SYUI".equals(colid)) {
				changes.put(new String[] { DBLayoutFactory.studyTable, syui, colid }, new String[] { ds.getValue(colid), value });
			}
		}
		return ds.applyFormData(changes);
	}
}
