/*
 * Turns a numeric status into plain text, a link to the report viewer, or an edit control.
 * displayField decides whether a link is allowed, gets a host prefix and back parameters from
 * RedirectToolbox, and builds either a plain href or a redirPage_b JavaScript call. inputField
 * chooses between read-only text and the selection from inputSTATselect, whose range depends on
 * the session's rights letters, the HasReport flag and inputSTAT.conf keys. convertNewValue reads
 * the qe_STAT parameter back.
 */
package mellevex.types.enumeration;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypeSTAT extends IMTypest 
{
  @Override
  public String displayFieldText(String value, String colID, Result record, Properties featureFieldTab) 
  {
    return displayText(value);
  }

  @Override
  public String displayField(String value, String colID, Result record, Properties featureFieldTab, IMSession session) 
  {
    // Without a record or feature table no link can be built, so the display text is returned
    // without HTML encoding.
    if (record == null || featureFieldTab == null)
      return displayText(value);
    String displayValue = Helper.htmlEncode(displayFieldText(value, colID, record, featureFieldTab)); 

    // is always a number, if that is not the case, do not start report.
    int intValue, intSID = -1;
    try
    {
      intValue = Integer.parseInt(value); // Number check
      intSID = 0;
    }
    catch (NumberFormatException e1)
    {
      return displayValue; // no link
    }

    String Rights = null;
    try
    {
      Rights = featureFieldTab.getProperty("Rights");
    }
    catch (Throwable t)
    {
    }

    String syui = record.getValue ("SYUI");
    if (Rights == null)
      Rights = "";

    // Zero and positive values link only when the record source is LOCAL; a negative value also
    // needs an R or T right, the license check, and to be -5 or above, so -3 can link but -6
    // cannot.
    if ((intValue < 0 && (!(Rights.indexOf("R") != -1 || Rights.indexOf("T") != -1) || // not R/T rights
                          !TabBean.hasLicense(512) || // no license
                          intValue < -5 || // no header
                          intValue == 0)
                          ) || !"LOCAL".equals(record.getRecordSource()))
    {
      // user has no rights to see report *or* header record *or* not local
      return displayValue;
    }

    // already stored @ local cluster server ?
    String redirPref = "";
    String backItems = "";
    try
    {
      // Only in DB-only mode are the parent session and referer host passed on and a host prefix
      // chosen. An IMException leaves whatever was set so far, so the link may fall back to a
      // relative path.
      if (RedirectToolbox.isDbOnly())
      {
        backItems = "ParentSession=" + session._sid + "&RefererHost=" + RedirectToolbox.getThisHostEnc(session);
        if (DotcomConfig.selfDevice().hasMultipleClusters() || (!StudyToolbox.isOrder(syui)))
          redirPref = RedirectToolbox.getClosestRedirectForStudy(session, syui);
        else
          redirPref = RedirectToolbox.getRedirectForOrder(session, syui);

        if (redirPref == null)
          redirPref = "";
      }
    }
    catch (IMException e)
    {
    }

    if (featureFieldTab.getProperty("BackParams") == null)
    {
      String backFields = featureFieldTab.getProperty("Fields");
      String back = "";
      if (backFields != null)
      {
        if (backItems.length() > 0)
          backItems = "&" + backItems;

        // The first character of Fields is dropped and '?' put in its place, so the back URL reads
        // index.jsp?<rest of Fields> followed by the redirect items joined with '&'.
        back = "&cBack=" + Helper.URLEncode(session.httpx_host + "/cases/index.jsp" + '?' + backFields.substring(1) + backItems);
      }
      else
      {
        if (backItems.length() > 0)
          backItems = '?' + backItems;

        back = "&cBack=" + Helper.URLEncode(session.httpx_host + "/cases/index.jsp" + backItems);
      }

      return "<A href=\"" + redirPref + "/cases/reportview.jsp?cGr=" + Helper.URLEncode(syui) + back + "\">" + displayValue + "</A>";
    }
    else
    {
      if (backItems.length() > 0)
        backItems = '&' + backItems;

      // With BackParams set, no cBack URL is built, and only the redirect items follow the study
      // parameter.
      return "<A href=\"JavaScript: redirPage_b('" + redirPref + "/cases/reportview.jsp?cGr=" + Helper.URLEncode(syui) + backItems + "')\">" + displayValue + "</A>";
    }
  }
  
  /**
   * Returns a SELECT named qe_STAT, or plain text when editing is not allowed or the status is
   * above the allowed maximum. An unparsable status counts as -80, and any negative status turns
   * on worker mode.
   */
  String inputSTATselect(IMSession session, String qStatus, Properties featureFieldTab)
  {
    int intQStatus;
    try
    {
      intQStatus = Integer.parseInt(qStatus);
    }
    catch (Throwable t)
    {
      intQStatus = -80;
      qStatus = "-80";
    }
    boolean workerMode = intQStatus < 0;
    
    boolean isCP = session.regRights != null && session.regRights.contains("A");
    IMTypest myType = new IMTypest();
    String statusValues[]  = myType.enumValues();
    
                
    // With HasReport set, the maximum stays 20 and only A-right sessions may edit. Without it,
    // A-right sessions get 100, and other sessions need a rights_<letter> key for one of their
    // letters; the largest number wins, so B=30 and C=50 give 50.
    boolean hasReport = "true".equals(featureFieldTab.getProperty("HasReport", "false"));
    int maxQUASI = 20;
    // whether the selection may be offered at all
    boolean mayEdit = isCP;
    if (!hasReport)
    {
      if (isCP)
      {
        maxQUASI = 100;
      }
      else
      {
        // read 'rights_X' key for each right X from config, take MAX
        String[] cfgFiles = new String[] {IMEnvBase.getEnv("CONF") + "/inputSTAT.conf", IMEnvBase.getEnv("CASES_HOME") + "/cfg/inputSTAT.conf"};
        for (int i1 = 0; session.regRights != null && i1 < session.regRights.length(); ++i1)
        {
          char ch = session.regRights.charAt(i1);
          String data = IMEnv.getConfigProperty (cfgFiles, "rights_" + ch);
          if (data != null)
          {
            mayEdit = true;
            try
            {
              int max = Integer.parseInt(data);
              maxQUASI = Math.max (maxQUASI, max);
            }
            catch (NumberFormatException nfx)
            {
            }
          }
        }
      }
    }
     
    if (mayEdit && (maxQUASI >= intQStatus))
    {
      StringBuffer dbgSb = new StringBuffer ();
      dbgSb.append("\n<SELECT id='qe_STAT' name='qe_STAT'>\n");
      boolean matched = false;
      // Values are taken in the order IMTypest.enumValues returns them. A non-numeric entry is
      // skipped after a debug note is written into the output. The loop stops at the first value
      // above the maximum, or at 0 in worker mode.
      for(int i = 0; i < statusValues.length; i++)
      {
        int iValue = 0;
        try
        {
          iValue = Integer.parseInt(statusValues[i]);
        }
        catch (Throwable t)
        {
          dbgSb.append("parseInt error ").append(qStatus);
          continue;
        }
        
        if (iValue > maxQUASI)
          break;
        
        String ost = statusValues[i];
        String sFocus = "";          
        if (workerMode && (0 == iValue))
          break;
        if (iValue == intQStatus)
        {
          matched = true;
          sFocus = " SELECTED";
        }
        // Without the A right, options start at the matched current status, so status 5 offers 5
        // and upward. With it, worker mode lists every value reached and other modes list only
        // values of 0 or more.
        if ((!isCP || workerMode || 0 <= iValue) && (isCP || matched))
        {
          String sOpLabel = myType.display(ost);
          dbgSb.append(" <OPTION value='").append(ost).append('\'').append(sFocus).append("> ").append(sOpLabel).append('\n');
        }
      }
      dbgSb.append("</SELECT><script language=javascript>registerInput(\"STAT\", \"selectQE\");</script>\n");
      return dbgSb.toString();
    }
    else
    {
      return displayFieldText(qStatus, null, null, null);
    }
  }
  
  @Override
  public String inputField(String colID, String oldValue, Properties featureFieldTab, IMBaseFieldManager fieldManager, boolean inQuery, IMSession session) throws IOException
  {
    int intQStatus;
    try
    {
      intQStatus = Integer.parseInt(oldValue);
    }
    catch (Throwable t)
    {
      intQStatus = -80;
      oldValue = "-80";
    }
    boolean isST = "true".equals(featureFieldTab.getProperty ("IsShortcut", "false"));
    boolean hasReport = "true".equals(featureFieldTab.getProperty("HasReport", "false"));

    if (isST)
    {
      return displayFieldText(oldValue, null, null, null);
    }

    // Statuses above 20 with HasReport stay read-only whatever the rights.
    if (intQStatus > 20 && hasReport)
      return displayFieldText(oldValue, null, null, null);
    
    // EmptyInit leaves out the hidden qo_STAT field that carries the old value.
    if (featureFieldTab.containsKey("EmptyInit"))
      return inputSTATselect(session, oldValue, featureFieldTab).toString();

    StringBuffer dbgSb = new StringBuffer ();
    dbgSb.append("\n<INPUT type=hidden id='qo_STAT' name='qo_STAT' value='");
    dbgSb.append(Helper.htmlEncode(oldValue)).append("'>\n");

          dbgSb.append(inputSTATselect(session, oldValue, featureFieldTab));
    return dbgSb.toString();
  }
  
  @Override
  public String convertNewValue(HttpServletRequest request, String colID) {
    String ret;
    ret = request.getParameter("qe_STAT");
    // A "*" selection becomes null so it is not stored as a status.
    if ("*".equals (ret))
        ret = null;
    return ret;
  }

  @Override
  public String selectField(String colID, String val,String label, IMBaseFieldManager fieldManager) throws IOException {
    return "&nbsp;";
  }

 @Override
  public String filterSQLClauseAND(String sql, String colQual)
  {
  	String ans = super.filterSQLClauseAND(sql, colQual);
  	// Only the exact text ((MAINST='100')) is rewritten so that it also matches 101; any other
  	// form passes unchanged.
  	ans = Helper.replace(ans,"((MAINST='100'))","(MAINST='100' OR MAINST='101')");
  	return ans;
  }

}
