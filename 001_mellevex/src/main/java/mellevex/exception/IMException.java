/*
 * An exception that carries an optional session, an optional tab name and, for parameterized
 * messages, a list of message parameters, and that can render itself as an HTML error page. The
 * constructors differ only in which of these they fill in. Fields a constructor does not set stay
 * null or false. Callers read the flags and parameters back through the getters, and
 * getHtmlMessage builds the page text from the exception message plus localized strings.
 */
package mellevex.exception;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

public class IMException extends Exception {
	static final long serialVersionUID = 0;
	private final String strTab;
	protected final IMSession m_is;
	
	private String [] msgParams;
	
	private boolean isLocalized = false;
	
	private boolean isCompound = false;

	public IMException() {
		this((IMSession)null);
	}

	public IMException(IMSession is) {
		this.strTab = null;
		m_is = is;
	}

	public IMException(String message) {
		this((IMSession)null, message);
	}
	
	/**
	 * Only this constructor and the parameter constructor set isLocalized; every other constructor
	 * leaves it false.
	 */
	public IMException(String message, boolean isLocalized){
		this((IMSession)null, message);
		this.isLocalized =isLocalized;
	}

	public IMException(IMSession is, String message) {
		super(message);
		this.strTab = null;
		m_is = is;
	}

	public IMException(String message, String strTab) {
		this(null, message, strTab);
	}
	
	
    /**
     * Supplying parameters sets both the compound and the localized flags, which isCompound and
     * isLocalized then report.
     */
    public IMException(IMSession is, String message, String[] msgParams) {
        super(message);
        this.msgParams = msgParams;
        this.isCompound = true;
        this.isLocalized = true;
        this.strTab = null;
        m_is = is;
    }

    public IMException(String message, String[] msgParams) {
    	this(null, message ,msgParams);
    }

	public IMException(IMSession is, String message, String strTab) {
		super(message);
		this.strTab = strTab;
		m_is = is;
	}
	
	public IMSession getSession() {
		return m_is;
	}

	public String getHtmlTitle() {
		return "eRAD PACS Server Exception";
	}

	public String getHtmlMessage() {
		return getHtmlMessage(m_is);
	}
	/**
	 * Builds the page by string concatenation. It holds a localized heading, the message in an H3
	 * only when getMessage is non-null, a localized copy hint, a mailto link to the SUPPORT_EMAIL
	 * environment value, and a back button linking to /index.jsp. The session argument is not read
	 * here.
	 */
	public String getHtmlMessage(IMSession is)
	{
		final String error_message = getMessage();

		String site_message 
		= "<BR><BR><CENTER>" +
		  "<H2>" + 
		  LocalizedMessage.getSimpleMessage("MELLEVEX_EXCEPTION_IMEXCEPTION_ERADS_PACS") +
		  "</H2>";
		if(error_message != null) {
			site_message
				+= "<H3>" + error_message + "</H3>" + "<BR>";
		}
		
		site_message
		+= "<BR>" +
		   "<font size=+1>" +
		   LocalizedMessage.getSimpleMessage("MELLEVEX_EXCEPTION_IMEXCEPTION_COPY_MSG") +
		   "</font>" +
		   "<BR><BR>";

		site_message
		+= 	"<A " +
				"href=\"mailto:" + IMEnvBase.getEnv("SUPPORT_EMAIL") + "\"" +
			">" +
		   "<B>" + LocalizedMessage.getSimpleMessage("MELLEVEX_EXCEPTION_IMEXCEPTION_MAIL_SUPPORT") + "</b></a>" +
		   
		   "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
		
		site_message +=
		"<A " +
			"href=\"/index.jsp\"" +
		">" +
			 JSHelper.getJsLocalizedButton("BUTTON_BACK", "BUTTON_NULL", false) + "</a>"+
		"</CENTER>";
		// wrap up with </center>
		return site_message;
	}
	
	public String getCurrentTab() {
		return strTab;
	}
	
	/**
	 * Always true here; IMContextException overrides it so that one of its constructors can
	 * suppress the header.
	 */
	public boolean printHeader() {
		return true;
	}
	/**
	 * @return the msgParams need for construct Message text.
	 */
	public String[] getMessageParams() {
		return msgParams;
	}



	/**
	 * return true, if there are messageParams, else false;
	 */
	public boolean isCompound(){
	    return isCompound;
	}

    /**
     * @return Returns the isLocalized.
     */
    public boolean isLocalized() {
        return isLocalized;
    }
	
}
