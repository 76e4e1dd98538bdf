package mellevex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The keys that let a page's session open a study.
 */
public class IMKey {

	/**
	 * @return the key of the study for the session: the SHA-256 digest of both, in hex
	 */
	public static String genStudyKey(String syui, String sid) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((sid + "/" + syui).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
