package mellevex.exception;

import java.text.Format;

import mellevex.imsession.IMSession;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

/**
 * A notice the user must acknowledge before the page is shown: the warning that the licence
 * expires soon, or that it has expired and its grace period runs (session variable CT), once per
 * session and state.
 */
public class IMAcknowledgeException extends IMException {

	private static final long serialVersionUID = 1L;

	private final String m_page;

	public IMAcknowledgeException(IMSession is, String message, String page) {
		super(is, message, page);
		m_page = page;
	}

	/**
	 * Throws the notice for the licence state in CT unless the user has acknowledged it, which the
	 * request parameter cAcknowledge does.
	 */
	public static void throwIfNeeded(IMSession is, String currentPage) throws IMAcknowledgeException {
		String ct = is.sessionVariables.getProperty("CT", "");
		if (!ct.matches("(we|gp)-?\\d+") || ct.equals(is.sessionVariables.getProperty("CTAcknowledged"))) {
			return;
		}
		if (is.request.getParameter("cAcknowledge") != null) {
			is.sessionVariables.setProperty("CTAcknowledged", ct);
			return;
		}
		throw new IMAcknowledgeException(is, LocalizedMessage.getCompoundMessage(ct.startsWith("we") ? "LICENSE_WARNING" : "LICENSE_GRACE",
				new Format[1], new Object[] { Math.abs(Integer.parseInt(ct.substring(2))) }, false), currentPage);
	}

	@Override
	public String getHtmlTitle() {
		return LocalizedMessage.getSimpleMessage("LICENSE_TITLE");
	}

	/**
	 * The notice, and the button that acknowledges it and goes on to the page.
	 */
	@Override
	public String getHtmlMessage(IMSession is) {
		return "<BR><BR><CENTER><h3>" + getMessage() + "</h3><BR><A href=\"" + m_page + "?cAcknowledge=1\">"
				+ JSHelper.getJsLocalizedButton("BUTTON_OK", "BUTTON_NULL", false) + "</a></CENTER>";
	}
}
