package mellevex.jsputil;

import mellevex.util.RepositoryHandler;

import java.io.File;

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
}
