package mellevex.layout.cache;

import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;

/**
 * Where the layout XML files are: the shipped layout of each type in $CASES_HOME/cfg/layouts,
 * the others in a folder per type under $VAR/layouts.
 */
public class LayoutCache {

	/**
	 * @return the folder of the layout files of the full layout type
	 */
	public static String getXmlDir(String sLayoutType) {
		if (!LayoutPart.LAYOUTTYPES.contains(sLayoutType)) throw new IllegalArgumentException("Unknown layout type: " + sLayoutType);
		return IMEnvBase.getEnv("VAR") + "/layouts/" + sLayoutType;
	}

	/**
	 * @param sName the file name (any folder in it is dropped), null or "" for the shipped layout
	 * @return the path of the layout file
	 */
	public static String getXmlFileName(String sLayoutType, String sName) {
		String sDir = getXmlDir(sLayoutType);
		if (sName == null || sName.isEmpty()) return IMEnvBase.getEnv("CASES_HOME") + "/cfg/layouts/" + sLayoutType + ".xml";
		return sDir + "/" + sName.substring(Math.max(sName.lastIndexOf('/'), sName.lastIndexOf('\\')) + 1);
	}
}
