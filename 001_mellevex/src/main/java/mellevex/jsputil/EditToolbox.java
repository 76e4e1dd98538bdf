package mellevex.jsputil;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMLock;
import mellevex.util.LocalizedMessage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;

/**
 * The editing of a study's record.
 */
public class EditToolbox {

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
}
