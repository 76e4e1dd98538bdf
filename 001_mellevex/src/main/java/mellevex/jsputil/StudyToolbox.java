package mellevex.jsputil;

import java.io.File;

import mellevex.util.RepositoryHandler;

/**
 * What the pages and tasks ask about a study.
 */
public class StudyToolbox {

	/**
	 * @return true when the study is an order: its folder has the order marker .info/order, which
	 *         StorescpReg creates when it stores an order's PbR object
	 */
	public static boolean isOrder(String study) {
		return new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/.info/order").exists();
	}
}
