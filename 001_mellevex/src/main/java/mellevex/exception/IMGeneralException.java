package mellevex.exception;

import mellevex.imsession.IMSession;
import mellevex.util.JSHelper;

/**
 * An error page with its own title and a back link to the page the user came from.
 */
public class IMGeneralException extends IMException {

	private static final long serialVersionUID = 1L;

	private final String m_title;
	private final String m_backUri;

	public IMGeneralException(String message, String strTab, String title, String backUri) {
		this(null, message, strTab, title, backUri);
	}

	public IMGeneralException(IMSession is, String message, String strTab, String title, String backUri) {
		super(is, message, strTab);
		m_title = title;
		m_backUri = backUri;
	}

	@Override
	public String getHtmlTitle() {
		return m_title;
	}

	/**
	 * The message in the page's red heading, then the back link when there is a back URI.
	 */
	@Override
	public String getHtmlMessage(IMSession is) {
		return "<BR><BR><CENTER><h3><font COLOR=red>" + getMessage() + "</font></h3><BR>"
				+ (m_backUri == null ? "" : "<A href=\"" + m_backUri + "\">"
						+ JSHelper.getJsLocalizedButton("BUTTON_BACK", "BUTTON_NULL", false) + "</a>")
				+ "</CENTER>";
	}
}
