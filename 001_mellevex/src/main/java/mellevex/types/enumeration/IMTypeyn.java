/*
 * Handles a yes/no column. displayText maps stored values to localized labels, and inputField
 * emits either a script that preselects a value in an existing qe_<name> selection or the
 * selection HTML itself. convertNewValue reads qe_<name> back from the request.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypeyn extends IMTypeEnum {


  static String[] valueRange = {"no", "yes"};

  private static Properties STAT_SHORT = new Properties();
  static
  {
    STAT_SHORT.setProperty ("no", "termNO");
    STAT_SHORT.setProperty ("yes", "termYES");
  }
  public String[] enumValues() {
    return valueRange;
  }

  public String displayText(String v) {
    // Null or empty shows "-", and any other value that is not exactly no or yes after trimming
    // shows the localized no label.
    return ((null == v || v.length() == 0) ? "-" :
                 LocalizedMessage.getSimpleMessage(STAT_SHORT.getProperty(v.trim(), "termNO")));
  }

  public String inputField (String fname,
                                   String old,
                                   Properties featureFieldTab,
                                   IMBaseFieldManager fieldManager,
                                   boolean forJs,
                                   IMSession session
                                   ) throws IOException
  {
	Helper.DEBUG("IMTypeyn.inputField", "NEWcalled2");

    // In script mode the code loops over the options of form f's qe_<fname> element and marks the
    // one whose value equals old. It then sets the value again, with old passed through jsConvert
    // this time.
    if (forJs)
    {
      StringBuffer buf = new StringBuffer();
      buf.append("for (i = 0 ; i < f.qe_").append(fname).
          append(".options.length; i++)\n{\n");

      buf.append("  if (f.qe_").append(fname).
          append(".options[i].value == \"").append(old).append("\")\n");

      buf.append("    f.qe_").append(fname).
          append(".options[i].selected = true;\n}\n");
      buf.append("f.qe_").append(fname).append(".value='");
      buf.append(jsConvert(old)).append("';\n");
      return buf.toString();
    }

    String[] labels = {LocalizedMessage.getSimpleMessage("termNO"),
                       LocalizedMessage.getSimpleMessage("termYES")};


    // EmptyInit gives only the selection. Otherwise a hidden qo_<fname> field with the
    // HTML-encoded old value comes first, and a null feature table also takes this second path.
    if (featureFieldTab != null && featureFieldTab.containsKey("EmptyInit"))
    {
      StringBuffer buf = inputSelect(fname, old, valueRange, labels, featureFieldTab, false, false);
      return buf.toString();
    }

    StringBuffer buf = new StringBuffer("\n<INPUT type=hidden name='qo_" + fname + "' value='");
    buf.append(Helper.htmlEncode(old)).append("'>\n");

            buf.append(inputSelect(fname, old, valueRange, labels, featureFieldTab, false, false));
    return buf.toString();
  }

  public String selectField(String name,
                            String val,
                            String label,
                            IMBaseFieldManager fieldManager) throws IOException
  {
    return "&nbsp;";
  }

  public String convertNewValue( HttpServletRequest http,String fname) throws IMException
  {
    // A "*" value is returned as it is, not turned into null.
    return http.getParameter ("qe_" + fname);
  }
}
