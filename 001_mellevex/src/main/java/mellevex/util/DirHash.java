package mellevex.util;

/**
 * Spreads the folders of many studies over 256 subfolders.
 */
public class DirHash {

	/**
	 * @return the relative path of the uid's folder: "&lt;two hex digits from the uid&gt;/&lt;uid&gt;"
	 */
	public static String getHashed(String uid) {
		return String.format("%02x/%s", uid.hashCode() & 0xff, uid);
	}
}
