package mellevex.util;

import java.io.IOException;
import java.util.Map;

import mellevex.imsession.IMSession;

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

	/**
	 * @return the value as a JavaScript literal: a map as an object, a text as a string (with "&lt;/"
	 *         escaped, for a script block), a number or boolean as it is, null as null
	 */
	public static String toJSON(Object value) {
		if (value instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(toJSON(String.valueOf(entry.getKey()))).append(':').append(toJSON(entry.getValue()));
			}
			return sb.append('}').toString();
		}
		if (value == null || value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : value.toString().toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < ' ' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/**
	 * @param path the image's path, "/art/b/name" standing for "/art/b/name.svg"
	 * @return the image with the tooltip alt
	 */
	public static String getJsImage(IMSession session, String path, String alt) {
		String src = path.lastIndexOf('.') > path.lastIndexOf('/') ? path : path + ".svg";
		return "<img src=\"" + src + "\" border=\"0\" alt=\"" + Helper.htmlEncode(alt) + "\" title=\"" + Helper.htmlEncode(alt) + "\">";
	}

	/**
	 * @return a link to url shown as the image (by its getImage name; its own size for 0) with
	 *         the tooltip alt
	 */
	public static String getJsButtonSLink(IMSession session, String url, String image, int width, int height, String alt) {
		return "<A href=\"" + url + "\" title=\"" + Helper.htmlEncode(alt) + "\"><script language=\"JavaScript\">getImage(\"" + image + "\", "
				+ width + ", " + height + ", \"alt=\\\"" + Helper.htmlEncode(alt) + "\\\"\");</script></A>";
	}
}
