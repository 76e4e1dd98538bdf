package mellevex.util;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * Builds the buttons, images and script pieces that the pages embed.
 */
public class JSHelper {

	/**
	 * A button labelled with the localized text of labelKey; titleKey gives its tooltip. A
	 * disabled button is greyed out; the caller wraps an enabled one in its link.
	 */
	public static String getJsLocalizedButton(String labelKey, String titleKey, boolean disabled) {
		String title = LocalizedMessage.getSimpleMessage(titleKey);
		return "<span class=\"button" + (disabled ? " disabled" : "") + "\""
				+ (title.isEmpty() ? "" : " title=\"" + title + "\"") + ">"
				+ LocalizedMessage.getSimpleMessage(labelKey) + "</span>";
	}

	/**
	 * Writes the script tag that loads the script at jsPath.
	 */
	public static void printJsInclude(JspWriter out, String jsPath) throws IOException {
		out.println("<script type=\"text/javascript\" src=\"" + jsPath + "\"></script>");
	}
}
