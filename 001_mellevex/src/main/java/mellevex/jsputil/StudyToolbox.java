package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Facts about a study from its folder in the repository.
 */
public class StudyToolbox {

	/**
	 * @return the study's folder in the repository of the DICOM data
	 */
	public static String getStudyDir(String studyUid) {
		return RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUid);
	}

	/**
	 * @return whether the study is an order: its folder holds the marker .info/order
	 */
	public static boolean isOrder(String studyUid) {
		return new File(getStudyDir(studyUid) + "/.info/order").exists();
	}

	/**
	 * @param allowDefault whether a study that is no shortcut gives itself (else null)
	 * @return the study that the shortcut stands for, from the studies table
	 * @throws IMException for a study not in the table
	 */
	public static String getSourceStudyDB(String studyUid, boolean allowDefault) throws SQLException, IMException {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select SRCSTUDY from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
			ps.setString(1, studyUid);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new IMException("Unknown study " + studyUid);
				}
				return rs.getString(1) != null ? rs.getString(1) : allowDefault ? studyUid : null;
			}
		}
	}
}
