package mellevex.util;

import java.io.File;
import java.io.IOException;

import mellevex.dicom.DicomParser;

/**
 * The obsolescence information of a study: a PbR object whose (F215,1045) is "STUDY" tells that
 * the study is obsolete, so that its objects leave the repository (to $TMP/obsolete/&lt;study&gt;).
 */
public class ObsolescenceInfo {

	/**
	 * @param path a DICOM file of the study
	 * @return true when the study is obsolete, i.e. its folder in the repository holds a PbR object
	 *         with obsolescence information, and the file is no such object itself
	 */
	public static boolean isDicomFileObsolete(String study, String path) throws IOException {
		File[] pbrs = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study)).listFiles((dir, name) -> name.startsWith("PbR."));
		for (File pbr : pbrs == null ? new File[0] : pbrs) {
			if (hasInfo(pbr.getPath())) {
				return !hasInfo(path);
			}
		}
		return false;
	}

	private static boolean hasInfo(String path) throws IOException {
		if (!new File(path).isFile()) {
			return false;
		}
		DicomParser dp = new DicomParser(path);
		return dp.parse() && "STUDY".equals(dp.getDataset().getElementValue(0xF215, 0x1045));
	}
}
