/*
 * Builds the HTML button panel for a report page as a three-row table: print-friendly and
 * back-to-list buttons, then an open button beside an edit or dictate button, then a second
 * dictate button. getHtml first reads request values, session variables and the right letters in
 * regRights. From these it derives the GetPbs target and the login-back query, then appends each
 * cell, choosing for every button between a link and a localized button rendered without one. The
 * indentation string grows with indent and shrinks with unIndent around each nested tag, so every
 * step in must be matched by a step out. isWebUrl decides whether a referer host may be used.
 */
package mellevex.layout.macro.complex;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.JSHelper;

public class ReportButtonsMacro
    extends Macro
{

    public ReportButtonsMacro(LayoutPart lp)
    {
        super(lp);
    }

    @Override
         public void checkMandatory(Validator val)
    {
        // pass
    }

    @Override
         public void checkProperties()
    throws IMException
    {
        // pass
    }

    @Override
         public void init()
    throws IMException
    {
        // pass
    }


    @Override
         public String getHtml(String prefix, OperatingMode opmode,
			       LayoutDataSource src, String key)
    {
        // In print-friendly, batch-approving and viewer-editing modes the whole panel becomes a
        // single non-breaking space after the prefix.
        if (opmode.equals(PRINTFRIENDLY) ||
            opmode.equalsStrict(BATCHAPPROVING) ||
            VIEWEREDITING.equalsStrict(opmode)) {
            return prefix + "&nbsp;";
        }

		String newSession = "";
		// A non-empty ParentSession request value is carried into the generated links as a
		// URL-encoded &ParentSession= parameter; otherwise newSession stays empty and adds
		// nothing.
		String parentSession = src.getSession().imRequest.getVal("ParentSession");
		if(parentSession != null && parentSession.length() > 0)
			newSession = "&ParentSession="+Helper.URLEncode(parentSession);
		
        String refererHost = null;
        // the GetPbs links drop the parent session when a referer host is given
        String pbsSession = newSession;
			String requestRefererHost = src.getSession().imRequest.getVal("RefererHost");
			// RefererHost is used only when it is non-empty and isWebUrl accepts it; its
			// HTML-encoded form then replaces the current host in the GetPbs target, and
			// pbsSession is cleared.
			if ((requestRefererHost != null) && (requestRefererHost.length() > 0) && isWebUrl(requestRefererHost)) {
				refererHost = Helper.htmlEncode(requestRefererHost);
				pbsSession = "";
			}
			
        String html = "";

        boolean edit = opmode.equals(EDITING);
        // The report right needs the session variable to be exactly "true", the edit and open
        // rights are the letters E and O in regRights, and HasImages counts as false when unset.
        boolean reportRight = "true".equals(src.getSession().sessionVariables.getProperty("bReportRight"));
		String siteUrl = src.getSession().sessionVariables.getProperty("urlName");
		String prevUrl = src.getSession().sessionVariables.getProperty("back");
        String studyId = src.getSession().sessionVariables.getProperty("study");
		boolean editRight = (src.getSession().regRights.indexOf('E') != -1);
		boolean openRight = (src.getSession().regRights.indexOf('O') != -1);
		boolean imageable = "true".equals(src.getSession().sessionVariables.getProperty("HasImages", "false"));
			String hostUrl = src.getSession().httpx_host + src.getSession().request.getRequestURI();
		int index = hostUrl.indexOf(siteUrl);
        
        // GetPbs url depends on the pbs: either the servlet GetPbs
        // or getpbs.jsp
        String getPbsUrl = null;
        // With the servlet, the target is a .pbs path under the host or referer host, named by the
        // current time in milliseconds. Otherwise getpbs.jsp is resolved against the base path:
        // hostUrl "h/app/view.jsp" with siteUrl "view.jsp" gives "h/app/getpbs.jsp", and a referer
        // host gives its /cases/ path.
        if (IMSession.isGetPbsServlet()) {
            String commonPart = (refererHost == null) ? src.getSession().httpx_host : refererHost;
            getPbsUrl = commonPart + "/GetPbs/"+System.currentTimeMillis()+".pbs";
        } else {
            String commonPart = (refererHost == null) ? hostUrl.substring(0, index) : (refererHost + "/cases/");
            getPbsUrl = commonPart + "getpbs.jsp";
        }

        // The current query string is reused as the return address. With no query string it is
        // rebuilt from the study id, for study 42 in edit mode "cGr=42&cOp=Edit". It is
        // URL-encoded so it travels as the single value of cLoginBack.
        String loginBack = src.getSession().request.getQueryString();
        if (loginBack == null) {
            loginBack = "cGr=" + studyId;
            if (edit) {
                loginBack += "&cOp=Edit";
            }

        }
        loginBack = Helper.URLEncode(loginBack);

        // Writes the computed flags into the page as an HTML comment, so the choices below can be
        // checked in the output.
        html += prefix + "<!-- bEdit="+edit+", bReportRight="+reportRight+", bEditRight="+editRight+", bOpenRight="+openRight+", bHasImages="+imageable+" -->\n";

		html += prefix + "<TABLE border=0 cellpadding=0 cellspacing=0>\n";

		String firstCellIndentation = indent(prefix);
		html += firstCellIndentation + "<TR>\n";

		// "Print friendly" cell
		String actualIndentation = indent(firstCellIndentation);
		html += actualIndentation + "<TD align=center>\n";

		actualIndentation = indent(actualIndentation);
		
		// While editing, the print-friendly button is rendered without a link. Otherwise it calls
		// openPrintFriendly with the study and parent session, adding cSize only when imageSize is
		// set.
		if (edit)
				html += JSHelper.getJsLocalizedButton("BUTTON_PRINT_FRIENDLY", "BUTTON_PRINT_FRIENDLY", true);
			else
			{
				String gui_size = src.getSession().sessionVariables.getProperty("imageSize");
				html += actualIndentation +
						"<A HREF=\"javascript:openPrintFriendly('" + siteUrl + "?cGr=" + studyId + newSession +
						"&cPrintFriendly=true" + (gui_size==null ? "" : "&cSize=" + gui_size) + "')\" " +
						"onMouseOver=\"window.status='Print Friendly'; return true\">" +
						JSHelper.getJsLocalizedButton("BUTTON_PRINT_FRIENDLY", "BUTTON_PRINT_FRIENDLY", false) +
						"</a>\n";
			}
		actualIndentation = unIndent(actualIndentation);

		html += actualIndentation + "</TD>\n";

		// "Back to list" cell
		html += actualIndentation + "<TD align=center>\n";

		actualIndentation = indent(actualIndentation);
		
		// Outside edit mode the back button links to the session's "back" variable.
		if (edit)
            html += actualIndentation +
                    JSHelper.getJsLocalizedButton("BUTTON_BACK_TO_LIST", "BUTTON_NULL", true) + "\n";
        else
            html += actualIndentation + "<A href=\"" + prevUrl + "\">" +
                    JSHelper.getJsLocalizedButton("BUTTON_BACK_TO_LIST", "BUTTON_NULL", false) +
                    "</a>\n";

		actualIndentation = unIndent(actualIndentation);

		html += actualIndentation + "</TD>\n";
		// The row is closed one level out from its cells, and actualIndentation is then brought
		// back to row level before the second row opens.
		html += unIndent(actualIndentation) + "</TR>\n";

		// "Open" cell

		actualIndentation = unIndent(actualIndentation);

		html += actualIndentation + "<TR>\n";
		actualIndentation = indent(actualIndentation);
		html += actualIndentation + "<TD align=center>\n";
		actualIndentation = indent(actualIndentation);
		
		// Open links to the GetPbs target only when the user has the O right, is not editing and
		// the study has images; any other case gets the disabled title.
		if(openRight && !edit && imageable)
		{
			html += actualIndentation + "<A HREF=\"" + getPbsUrl + "?cGr=" + studyId + pbsSession +
					"&cLoginBack=" + hostUrl + '?' + loginBack + "\" " +
					"onMouseOver=\"window.status='Open Study'; return true\">" +
					JSHelper.getJsLocalizedButton("BUTTON_OPEN", "BUTTON_OPEN_TITLE", false) +
					"</a>\n";
		}
		else
		{
			html += actualIndentation + JSHelper.getJsLocalizedButton("BUTTON_OPEN", "BUTTON_OPEN_DISABLED", true) + "\n";
		}

		actualIndentation = unIndent(actualIndentation);
		html += actualIndentation + "</TD>\n";
		html += actualIndentation + "<TD align=center>\n";
		actualIndentation = indent(actualIndentation);

		if (reportRight && !edit)
		{
			String buttonTextId = "";

            // A server-side report editor in the GUI configuration, or a non-Windows agent,
            // submits editForm with the Edit action; otherwise a dictate link goes through GetPbs.
            if ("server".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "reportEditor")) ||
                (!(src.getSession().isAgent("Win"))))
            {
				html += actualIndentation +
						"<A HREF=\"javascript:doSubmit(self.document.editForm,'Edit');\" " +
                        "onMouseOver=\"window.status='Edit Report'; return true\">";
                buttonTextId = "BUTTON_EDIT_REPORT";
            }
            else
            {	//dictate
				// Users with the R right get cEditReport; users without it get cTranscribe.
				String rc = "cEditReport";
				if ((src.getSession().regRights.indexOf('R')) == -1)
					rc = "cTranscribe";
                html += actualIndentation + "<A HREF=\"" + getPbsUrl + "?" + rc + "=true&cGr=" + studyId + pbsSession +
                        "&cLoginBack=" + hostUrl + '?' + loginBack + "\" " +
                        "onMouseOver=\"window.status='Dictate'; return true\">";
                buttonTextId = "BUTTON_DICTATE";
                
            }

            // Closes the anchor opened in either branch above, labelled by the text id that branch
            // chose.
            html += JSHelper.getJsLocalizedButton("BUTTON_EDIT", buttonTextId, false) +
            "</a>\n";
        }
		else
		{
			// Without the report right, or while editing: editing with the E right links to
			// edit.jsp with the session's lock id; editing without it shows a disabled edit-study
			// button, and viewing without the report right shows a disabled edit-report button.
			if (edit && editRight)
			{
                String lockId = IMLock.getLockIDFromIS(src.getSession());
				html += actualIndentation +
						"<A HREF=\"edit.jsp?cStudy=" + studyId + newSession +
						"&" + "cIMLockID=" + lockId + "\" " +
						"onMouseOver=\"window.status='Edit Study'; return true\">" +
						JSHelper.getJsLocalizedButton("BUTTON_EDIT_STUDY", "BUTTON_EDIT_STUDY", false) +
						"</a>\n";
			}
			else if (edit && !editRight)
			{
				html += actualIndentation +
						JSHelper.getJsLocalizedButton("BUTTON_EDIT_STUDY", "BUTTON_EDIT_STUDY_DISABLED_TITLE", true) + "\n";
			}
			else
			{
				html += actualIndentation +
						JSHelper.getJsLocalizedButton("BUTTON_EDIT_REPORT", "BUTTON_EDIT_REPORT_DISABLED_TITLE", true) + "\n";
			}
		}

		actualIndentation = unIndent(actualIndentation);
		html += actualIndentation + "</TD>\n";
		actualIndentation = unIndent(actualIndentation);
		html += actualIndentation + "</TR>\n";
		
			html += actualIndentation + "<TR>\n";
		actualIndentation = indent(actualIndentation);
		html += actualIndentation + "<TD align=center>\n";
		actualIndentation = indent(actualIndentation);
        
        // The third-row dictate link needs the report right, view mode and the R right together;
        // otherwise the button is disabled.
        if (reportRight && !edit && ((src.getSession().regRights.indexOf('R')) != -1)) {
            html += actualIndentation + "<A HREF=\"" + getPbsUrl + "?cDictate=true&cGr=" + studyId + pbsSession +
					"&cLoginBack=" + hostUrl + '?' + loginBack + "\" " +
					"onMouseOver=\"window.status='Dictate'; return true\">";

            html += JSHelper.getJsLocalizedButton("BUTTON_DICTATE", "BUTTON_DICTATE_TITLE", false) +"</a>\n";
        }
        else {
            html += actualIndentation + 
                    JSHelper.getJsLocalizedButton("BUTTON_DICTATE", "BUTTON_DICTATE_DISABLED_TITLE", true) + "\n";
        }

		actualIndentation = unIndent(actualIndentation);
		html += actualIndentation + "</TD>\n";
		actualIndentation = unIndent(actualIndentation);
		html += actualIndentation + "</TR>\n";

        // After the last row actualIndentation sits at row level, so one step out returns to the
        // prefix level where the table opened.
        html += unIndent(actualIndentation) + "</Table>\n";
        
        return html;

    }

    private static boolean isWebUrl(String url)
    {
        int colon = url.indexOf(':');
        int slash = url.indexOf('/');
        if (colon == -1 || (slash != -1 && slash < colon)) {
            return true;
        }
        String scheme = url.substring(0, colon).toLowerCase(java.util.Locale.ROOT);
        return "http".equals(scheme) || "https".equals(scheme);
    }

}
