package mellevex.jsputil;

import mellevex.util.RepositoryHandler;

import java.io.File;

/**
 * Facts about a study from its folder in the repository.
 */
public class StudyToolbox {

	/**
	 * @return whether the study is an order: its folder holds the marker .info/order
	 */
	public static boolean isOrder(String studyUid) {
		return new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUid) + "/.info/order").exists();
	}
}
