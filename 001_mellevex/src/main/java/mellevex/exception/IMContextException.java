package mellevex.exception;

import mellevex.imsession.IMSession;
import mellevex.util.LocalizedMessage;

import java.text.Format;

public class IMContextException extends IMGeneralException {

	private static final long serialVersionUID = 1L;

	private boolean m_printHeader = true;

	public IMContextException(String message) {
		// With only a message, the cases index is passed as both the tab and the title argument,
		// and the header is printed.
		this(null, message, "cases/index.jsp", "/cases/index.jsp");
	}
	
	/**
	 *  The header of the calling jsp is not printed if this constructor 
	 *  is used.
	 */
	public IMContextException(String message, String uri) {
		this(null, message, null, uri);
		// Set after delegating because this() must be the first statement; printHeader() then
		// reports false for this form only.
		m_printHeader = false;
	}
	
	public IMContextException(String message, String strTab, String title) {
		this(null, message, strTab, title);
	}

	/**
	 * A null message leaves out the H3 line, so only the localized back-button tip is shown.
	 */
	public IMContextException(IMSession is, String message, String strTab, String title) {
		/**
		 * The message is embedded in an already opened h3/font block:
		 * these tags are closed before the message and reopened after it.
		 */
    	super(is, "</font></h3><center>"+
    			(message != null ? "<H3>"+message+"</H3><BR>" : "")+
    			LocalizedMessage.getCompoundMessage(
    					"EXCEPTION_CONTEXT_MISSING_TIP",
    					new Format[]{null},
    					new Object[]{
    							LocalizedMessage.getSimpleMessage("BUTTON_BACK_TITLE")
    							}
    					, false)+
				"</center><h3><font COLOR=red>", strTab, "Page Expired", title);
    }
	
	public boolean printHeader() {
		return m_printHeader;
	}
	
}
