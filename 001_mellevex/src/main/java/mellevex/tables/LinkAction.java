package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A link on a row. In its templates $$COLID$$ stands for the row's value of that field (URL-encoded
 * in the URL, HTML-encoded in the link's HTML and text); the URL is HTML-encoded as a whole, so
 * that it may hold a script with quotes.
 */
public class LinkAction extends Action {

	private static final Pattern FIELD = Pattern.compile("\\$\\$(\\w+)\\$\\$");

	private final String m_field;
	private final String m_url;
	private final String m_html;
	private final String m_alt;

	/**
	 * @param field the field the link needs: rows without a value of it get no link
	 * @param alt the link's tooltip and status text
	 */
	public LinkAction(TableDescriptor descriptor, String field, String url, String html, String alt) {
		super(descriptor.getTableProperties(), null);
		m_field = field;
		m_url = url;
		m_html = html;
		m_alt = alt;
	}

	/**
	 * A link shown as the image (by its getImage name) of that size, with the tooltip title.
	 */
	public LinkAction(TableDescriptor descriptor, String field, String url, String image, String width, String height, String alt, String title) {
		this(descriptor, field, url, "<script language=\"JavaScript\">getImage('" + image + "', " + width + ", " + height + ", ' alt=\"" + alt
				+ "\" title=\"" + title + "\"');</script>", alt);
	}

	@Override
	public String getContent(IMSession imSession, Result r, String cellID) {
		if (r.getValue(m_field) == null) {
			return "&nbsp;";
		}
		String alt = fill(m_alt, r, false);
		return "<A href=\"" + Helper.htmlEncode(fill(m_url, r, true)) + "\" title=\"" + alt + "\" onMouseOver=\"ws('" + alt + "');return true;\">"
				+ fill(m_html, r, false) + "</A>";
	}

	private static String fill(String template, Result r, boolean url) {
		Matcher m = FIELD.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = r.getValue(m.group(1), "");
			m.appendReplacement(sb, Matcher.quoteReplacement(url ? Helper.URLEncode(value) : Helper.htmlEncode(value)));
		}
		return m.appendTail(sb).toString();
	}
}
