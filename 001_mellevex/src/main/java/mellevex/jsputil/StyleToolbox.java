package mellevex.jsputil;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The style sheets of the pages, by resource name (mellevex/resources/styles/&lt;name&gt;.css).
 */
public class StyleToolbox {

	/**
	 * @return the style sheet as a style block, null when there is none
	 */
	public static String getStylePart(IMSession imSession, String sStyleResourceName) {
		try (InputStream in = StyleToolbox.class.getResourceAsStream("/mellevex/resources/styles/" + sStyleResourceName + ".css")) {
			return in == null ? null : "<style type=\"text/css\">\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8) + "</style>\n";
		} catch (IOException e) {
			return null;
		}
	}
}
