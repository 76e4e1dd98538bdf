package mellevex.jsputil;

/**
 * The folders of studies, named "owner/name".
 */
public class FolderToolbox {

	/**
	 * @return {owner, name} of the folder's name; the owner is "" when the name has none
	 */
	public static String[] decomposeFolderName(String folder) {
		int slash = folder.lastIndexOf('/');
		return new String[] { slash < 0 ? "" : folder.substring(0, slash), folder.substring(slash + 1) };
	}
}
