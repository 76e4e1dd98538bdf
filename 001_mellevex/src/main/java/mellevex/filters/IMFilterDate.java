/*
 * Renders and reads back the HTML search filter for date, time and date-time fields. The filter
 * string has up to three parenthesized parts: a date range, a day-of-week set and a part-of-day
 * time span. input first calls parseFilterString, which splits the string and fills the instance
 * fields through parseDate, parseDayOfWeek and parsePartOfDay; the input* painters then build the
 * form from those fields, so the parse must run before any painting. process goes the other way:
 * processDate, processDayOfWeek and processPartOfDay read the submitted parameters, whose names
 * the painters build as "f" plus the field name plus a suffix, and each returns one parenthesized
 * part.
 */
package mellevex.filters;

import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeTM;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.util.Map;
import java.util.Properties;

/**
 * It is used for searching date/time fields.
 */
public class IMFilterDate extends IMFilter {

  /**
   * Option values of the unit drop-downs, which inputDate compares with the unit text parsed from
   * a filter string to preselect an option; upper-cased, each also forms the suffix of its message
   * key.
   */
  public static final String UNITS[] =
     { "minutes", "hours", "days", "weeks", "months", "years" };

  /**
  * Members used for the datetime portion of this filter type
  */
  private static final String MMVAL[] =
     { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
  /**
   * Parallel to MMVAL by index: MMVAL gives the two-digit month written into the filter string and
   * this gives the suffix of that month's message key, so both must keep twelve entries in the
   * same order for the month loops.
   */
  private static final String MMPIC[] =
     { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

  /**
   * Each relation (older, newer, further, closer, after, before) keeps a checkbox state that is
   * either empty or "CHECKED", pasted as-is into its input tag, plus the value and unit, or month,
   * day and year, shown beside it; parseDate sets all of them.
   */
  private String m_isOlderC;        //checked check box
  private String m_valOlder;        //value entered by user
  private String m_unitOlder;       //minutes, hours, days, etc
  private String m_isNewerC;
  private String m_valNewer;
  private String m_unitNewer;
  private String m_isFurtherC;
  private String m_valFurther;
  private String m_unitFurther;
  private String m_isCloserC;
  private String m_valCloser;
  private String m_unitCloser;
  private String m_isAfterC;
  /**
   * Month, day and year of the lower bound of an absolute range; the month is preselected only
   * when it equals an MMVAL entry.
   */
  private String m_mmAfter,m_ddAfter,m_yyyyAfter;
  private String m_isBeforC;
  private String m_mmBefor,m_ddBefor,m_yyyyBefor;

  //-------------------------------------------------------------------------
  //-----------------------------------------------------parse-processDate
  //-------------------------------------------------------------------------

  private void parseDate(String datTIME) {

    // Every field is reset first so that parts absent from the string paint as blank and
    // unchecked. Values, days and years default to two quote characters because inputDate writes
    // them after an unquoted value=, which gives value="" in the HTML; the units and months then
    // match no option, so nothing is marked SELECTED.
    m_isBeforC = "";
    m_isAfterC = "";
    m_isCloserC = "";
    m_isFurtherC = "";
    m_isNewerC = "";
    m_isOlderC = "";

    m_unitCloser = "";
    m_unitFurther = "";
    m_unitNewer = "";
    m_unitOlder = "";

    m_valCloser = "\"\"";
    m_valFurther = "\"\"";
    m_valOlder = "\"\"";
    m_valNewer = "\"\"";

    m_yyyyBefor = "\"\"";
    m_yyyyAfter = "\"\"";
    m_ddBefor = "\"\"";
    m_ddAfter = "\"\"";
    m_mmBefor = "\"\"";
    m_mmAfter = "\"\"";

    // A null or empty string leaves every relation unset.
    if (datTIME == null || "".equals(datTIME)) return;

    /*  parse the parameter....
        ......................... */
    if (Helper.containsOnly(datTIME, "0..9-") ){
                //absolute date to absolute date (4 digit year, 2 digit month & day)

      int after = 1;
      // Absolute form: fixed-width yyyymmdd bounds around a '-'. When the string does not open
      // with '-', characters 0-3, 4-5 and 6-7 form the after bound and the '-' sits at index 8, so
      // after moves to 9; in the "-yyyymmdd" form it stays 1, just past the leading '-'.
      if ( datTIME.charAt(0) != '-') {//after
        m_yyyyAfter = datTIME.substring(0, 4);
        m_mmAfter = datTIME.substring(4, 6);
        m_ddAfter = datTIME.substring(6, 8);
        after = 9;
        m_isAfterC = "CHECKED";
      }

      // A trailing '-' means no upper bound; otherwise the day takes everything from after + 6 to
      // the end of the string.
      if (datTIME.endsWith("-") == false) {//before
        m_yyyyBefor = datTIME.substring(after, after + 4);
        m_mmBefor = datTIME.substring(after + 4, after + 6);
        m_ddBefor = datTIME.substring(after + 6);
        m_isBeforC = "CHECKED";
      }
    } else if (datTIME.indexOf('+') != -1) {
                  //value unit further + value unit closer

      int further = datTIME.indexOf('+');
      // Relative form "value unit+value unit". For example, in "3 days+2 hours" the '+' is at 6
      // and the first space at 1, so the further value is "3" and its unit "days"; a leading '+'
      // means there is no further part.
      if ( further != 0) {//further
        int unit = datTIME.indexOf(' ');
        m_valFurther = datTIME.substring(0, unit);
        m_unitFurther = datTIME.substring(unit + 1, further);
        m_isFurtherC = "CHECKED";
      }

      // For the closer part of the same example the last space is at 8, so the value is the text
      // from 7 to 8, "2", and the unit is the rest, "hours"; a trailing '+' means there is no
      // closer part.
      if (datTIME.endsWith("+") == false) {//closer
        int value = datTIME.lastIndexOf(' ');
        m_valCloser = datTIME.substring(further + 1, value);
        m_unitCloser = datTIME.substring(value + 1);
        m_isCloserC = "CHECKED";
      }
    } else {
                    //value unit older - value unit newer

      int newer = datTIME.indexOf('-');
      // Any other string is split the same way around its first '-' into older and newer. For
      // example, "5 weeks-" sets only older, with value "5" and unit "weeks".
      if (newer != 0) {//older
        int unit = datTIME.indexOf(' ');
        m_valOlder = datTIME.substring(0, unit);
        m_unitOlder = datTIME.substring(unit + 1, newer);
        m_isOlderC = "CHECKED";
      }

      // Newer takes the text after the '-' up to the last space as its value and the rest as its
      // unit.
      if (datTIME.endsWith("-") == false) {//newer
        int value = datTIME.lastIndexOf(' ');
        m_valNewer = datTIME.substring(newer + 1, value);
        m_unitNewer = datTIME.substring(value + 1);
        m_isNewerC = "CHECKED";
      }
    }
  }

  //-------------------------------------------------------------------------
  //---------------------------------------------------------------inputDate
  //-------------------------------------------------------------------------

  private String inputDate(String field){
                //field is name of field for which this
                //filter screen is painted

    StringBuffer input = new StringBuffer(1000);
    // Builds one table row: a title cell, then a nested table whose first row holds older, after
    // and further and whose second row holds newer, before and closer, with the OR cells and the
    // future label spanning both rows.
    input.append("\n<!--inputDate starts here--><TR>\n  " );

                /*........................ field title .....................*/

    input.append("<TD class=BgContrast>&nbsp;&nbsp;" + uiName + " </TD>\n  " );

                /*........................ field value .....................*/
    input.append("<td colspan=3>\n<table border=0 cellpadding=0 cellspacing=0 width=\"100%\">\n<tr class=BgShadow nowrap>");
    input.append("<TD>\n  ");
    // Focusing a checkbox clears the boxes of the other two pairs but not its own partner, so
    // older and newer, after and before, or further and closer can be combined, which matches the
    // three separator forms processDate writes. Focusing a text field or drop-down also checks its
    // own box.
    input.append("  <INPUT type=checkbox name=\"f" + field + "datOLDERcb\" "+
                                        m_isOlderC + "\n  "+
                "    onFocus= \"f"+field+"datAFTERcb.checked=f"+field+"datFURTHERcb.checked=" +
                                           "f"+field+"datCLOSERcb.checked=f"+field+"datBEFORcb.checked=false;\">\n  ");

    /*................. check box, text field and drop down for a date .............*/
    input.append("  " + LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_ORDER_THAN") + "\n  ");
    // The value attribute is unquoted, so the parsed value is pasted raw; the default of two quote
    // characters renders as an empty value.
    input.append("  </td><td><INPUT type=text name=\"f" + field + "datOLDER\" size=3 maxlength=3 value=" +
                           m_valOlder + "\n " +
                "     onFocus= \"f"+field+"datAFTERcb.checked=f"+field+"datFURTHERcb.checked="+
                                  "f"+field+"datCLOSERcb.checked=f"+field+"datBEFORcb.checked=false; f"+
                                   field + "datOLDERcb.checked=true;\" >\n  ");
    input.append("  &nbsp;&nbsp;\n  ");
    input.append("  <SELECT name=\"f" + field + "datOLDERunit\"\n  " +
                "    onFocus= \"f"+field+"datAFTERcb.checked=f"+field+"datFURTHERcb.checked="+
                                  "f"+field+"datCLOSERcb.checked=f"+field+"datBEFORcb.checked=false; f"+
                                   field + "datOLDERcb.checked=true;\" >\n  ");
    // Preselects the unit whose UNITS value equals the parsed unit; the empty default matches
    // none.
    for(int i = 0; i < UNITS.length; i++)
        input.append("    <OPTION VALUE=\"" + UNITS[i] +"\" "+
                    (m_unitOlder.equals(UNITS[i]) ? " SELECTED>" : ">")+
                    LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_" + UNITS[i].toUpperCase()) + "\n  ");
    input.append("  </SELECT>\n  " );
    input.append("</TD>\n  ");
    input.append("<TD class=BgLight width=20 align=center rowspan=2 nowrap><I>"+LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_OR")+"</I></TD>\n  ");
    input.append("<TD class=BgShadow nowrap>\n  " );
    input.append("  <INPUT type=checkbox name=\"f" + field + "datAFTERcb\" " + m_isAfterC + "\n  " +
                "    onFocus= \"f"+field+"datNEWERcb.checked=f"+field+"datFURTHERcb.checked="+
                                  "f"+field+"datCLOSERcb.checked=f"+field+"datOLDERcb.checked=false;\" >\n  ");

    /*.......................... a date after another date ........................*/
    input.append("  " + LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_AFTER") + "\n  ");
    input.append("  </td><td><SELECT name=\"f" + field + "datAFTERmm\"\n  " +
                "    onFocus= \"f"+field+"datNEWERcb.checked=f"+field+"datFURTHERcb.checked="+
                                  "f"+field+"datCLOSERcb.checked=f"+field+"datOLDERcb.checked=false; f"+
                                   field + "datAFTERcb.checked=true;\" >\n  ");
    // Twelve options built from MMVAL and MMPIC; the one equal to the parsed month is marked
    // SELECTED.
    for (int i = 0; i < 12; i++) {
      input.append("    <OPTION value=" + MMVAL[i] +
                  (m_mmAfter.equals(MMVAL[i]) ? " SELECTED > " : " > ") +
                  LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_" + MMPIC[i].toUpperCase()) +
                  "\n  ");
    }
    input.append("  </SELECT>\n  ");
    // The day and year boxes of the lower bound show the raw parsed strings, also pasted unquoted.
    input.append("  <INPUT type=text name=\"f" + field + "datAFTERdd\" size=2 maxlength=2 value=" +
                            m_ddAfter + "\n  " +
                "    onFocus= \"f"+field+"datNEWERcb.checked=f"+field+"datFURTHERcb.checked="+
                                  "f"+field+"datCLOSERcb.checked=f"+field+"datOLDERcb.checked=false; f"+
                                   field + "datAFTERcb.checked=true;\" >\n  ");
    input.append("  <INPUT type=text name=\"f" + field + "datAFTERyyyy\" size=4 maxlength=4 value=" +
                            m_yyyyAfter + "\n  " +
                "    onFocus= \"f"+field+"datNEWERcb.checked=f"+field+"datFURTHERcb.checked="+
                                  "f"+field+"datCLOSERcb.checked=f"+field+"datOLDERcb.checked=false; f"+
                                   field + "datAFTERcb.checked=true;\" >\n  ");
    input.append("</TD>\n");
    input.append("<TD class=BgLight width=20 align=center rowspan=2 nowrap><I>"+LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_OR")+"</I></TD>\n  ");
    // This label cell spans both rows and heads the further and closer pair.
    input.append("<TD class=BgShadow rowspan=2 nowrap><b>&nbsp;"+LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_IN_THE_FUTURE")+":</b></TD>\n  ");
    input.append("<TD class=BgShadow nowrap>\n  ");
    input.append("  <INPUT type=checkbox name=\"f" + field + "datFURTHERcb\" " + m_isFurtherC + "\n  "+
                "    onFocus= \"f"+field+"datAFTERcb.checked=f"+field+"datBEFORcb.checked="+
                                  "f"+field+"datOLDERcb.checked=f"+field+"datNEWERcb.checked=false;\">\n  ");

    /*.................. further than a date plus/minus value ...................*/
    input.append("  " + LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_BEYOND")+"\n  " );
    input.append("  </td><td><INPUT type=text name=\"f" + field + "datFURTHER\" size=3 maxlength=3 value=" +
                           m_valFurther + "\n " +
                "     onFocus= \"f"+field+"datAFTERcb.checked=f"+field+"datBEFORcb.checked="+
                                  "f"+field+"datOLDERcb.checked=f"+field+"datNEWERcb.checked=false; f"+
                                   field + "datFURTHERcb.checked=true;\" >\n  ");
    input.append("  &nbsp;&nbsp;\n  " );
    input.append("  <SELECT name=\"f" + field + "datFURTHERunit\"\n  "+
                 "    onFocus= \"f"+field+"datAFTERcb.checked=f"+field+"datBEFORcb.checked="+
                                  "f"+field+"datOLDERcb.checked=f"+field+"datNEWERcb.checked=false; f"+
                                   field + "datFURTHERcb.checked=true;\" >\n  ");
    for(int i = 0; i < UNITS.length; i++)
        input.append("    <OPTION VALUE=\"" + UNITS[i] +"\" "+
                    (m_unitFurther.equals(UNITS[i]) ? " SELECTED>" : ">")+
                    LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_" + UNITS[i].toUpperCase()) +"\n  ");
    input.append("  </SELECT>\n  " );
    input.append("</TD>\n  ");
    input.append("</TR>\n");
    // Second row of the nested table: newer, before and closer, whose checkboxes clear the same
    // other pairs as their partners in the first row.
    input.append("<TR class=BgShadow nowrap>\n  " );
    input.append("<TD class=BgShadow nowrap>\n  ");
    input.append("  <INPUT type=checkbox name=\"f" + field + "datNEWERcb\" " + m_isNewerC + "\n  " +
                "    onFocus= \"f"+field+"datAFTERcb.checked=f"+field+"datFURTHERcb.checked="+
                                  "f"+field+"datCLOSERcb.checked=f"+field+"datBEFORcb.checked=false;\" >\n  ");

    /*........................... newer or younger than value minus ................*/
    input.append("  " + LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_NEWER_YOUNGER_THAN")+"\n  ");
    // Newer value box; like the others it checks its own box on focus and clears the after,
    // further, closer and before boxes.
    input.append("  </td><td><INPUT type=text name=\"f" + field + "datNEWER\" size=3 maxlength=3 value=" +
                           m_valNewer + "\n  "+
                "    onFocus= \"f"+field+"datAFTERcb.checked=f"+field+"datFURTHERcb.checked="+
                                  "f"+field+"datCLOSERcb.checked=f"+field+"datBEFORcb.checked=false; f"+
                                   field + "datNEWERcb.checked=true;\" >\n  ");
    input.append("  &nbsp;&nbsp;\n  " );
    input.append("  <SELECT name=\"f" + field + "datNEWERunit\"\n  "+
                 "    onFocus= \"f"+field+"datAFTERcb.checked=f"+field+"datFURTHERcb.checked="+
                                  "f"+field+"datCLOSERcb.checked=f"+field+"datBEFORcb.checked=false; f"+
                                   field + "datNEWERcb.checked=true;\" >\n  ");
    for(int i = 0; i < UNITS.length; i++)
        input.append("    <OPTION VALUE=\"" + UNITS[i] +"\" "+
                    (m_unitNewer.equals(UNITS[i]) ? " SELECTED>" : ">")+
                    LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_" + UNITS[i].toUpperCase()) +"\n  ");
    input.append("  </SELECT>\n  " );
    input.append("</TD>\n  " );
    input.append("<TD class=BgShadow nowrap>\n  ");
    input.append("  <INPUT type=checkbox name=\"f" + field + "datBEFORcb\" " + m_isBeforC + "\n  "+
                "    onFocus= \"f"+field+"datNEWERcb.checked=f"+field+"datFURTHERcb.checked="+
                                  "f"+field+"datCLOSERcb.checked=f"+field+"datOLDERcb.checked=false;\" >\n  ");

    /*............................... before a given date ............................*/
    input.append("  " + LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_BEFORE")+"\n  " );
    input.append("  </td><td><SELECT name=\"f" + field + "datBEFORmm\"\n  " +
                "    onFocus= \"f"+field+"datNEWERcb.checked=f"+field+"datFURTHERcb.checked="+
                                  "f"+field+"datCLOSERcb.checked=f"+field+"datOLDERcb.checked=false; f"+
                                   field + "datBEFORcb.checked=true;\" >\n  ");
    for (int i = 0; i < 12; i++) {
        input.append("    <OPTION value=" + MMVAL[i] +
                    (m_mmBefor.equals(MMVAL[i]) ? " SELECTED > " : " > ") +
                    LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_" + MMPIC[i].toUpperCase()) +
                    "\n  ");
    }
    input.append("  </SELECT>\n  " );
    input.append("  <INPUT type=text name=\"f" + field + "datBEFORdd\" size=2 maxlength=2 value=" +
                        m_ddBefor + "\n  " +
                "    onFocus= \"f"+field+"datNEWERcb.checked=f"+field+"datFURTHERcb.checked="+
                                  "f"+field+"datCLOSERcb.checked=f"+field+"datOLDERcb.checked=false; f"+
                                   field + "datBEFORcb.checked=true;\" >\n  ");
    input.append("  <INPUT type=text name=\"f" + field + "datBEFORyyyy\" size=4 maxlength=4 value=" +
                        m_yyyyBefor + "\n  " +
                "    onFocus= \"f"+field+"datNEWERcb.checked=f"+field+"datFURTHERcb.checked="+
                                  "f"+field+"datCLOSERcb.checked=f"+field+"datOLDERcb.checked=false; f"+
                                   field + "datBEFORcb.checked=true;\" >\n  ");
    input.append("</TD>\n");
    input.append("<TD class=BgShadow nowrap>\n  ");
    // Closer clears the after, before, older and newer boxes, the same set as further, so the two
    // relative parts can be combined.
    input.append("  <INPUT type=checkbox name=\"f" + field + "datCLOSERcb\" " + m_isCloserC + "\n  " +
                "    onFocus= \"f"+field+"datAFTERcb.checked=f"+field+"datBEFORcb.checked="+
                                  "f"+field+"datOLDERcb.checked=f"+field+"datNEWERcb.checked=false;\">\n  ");
    /*....................... closer or together with a date plus/minus value .......... */
    input.append("  " + LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_WITHIN")+"\n  " );
    input.append("  </td><td><INPUT type=text name=\"f" + field + "datCLOSER\" size=3 maxlength=3 value=" +
                           m_valCloser + "\n " +
                "     onFocus= \"f"+field+"datAFTERcb.checked=f"+field+"datBEFORcb.checked="+
                                  "f"+field+"datOLDERcb.checked=f"+field+"datNEWERcb.checked=false; f"+
                                   field + "datCLOSERcb.checked=true;\" >\n  ");
    input.append("  &nbsp;&nbsp;\n  " );
    input.append("  <SELECT name=\"f" + field + "datCLOSERunit\"\n  " +
                "    onFocus= \"f"+field+"datAFTERcb.checked=f"+field+"datBEFORcb.checked="+
                                  "f"+field+"datOLDERcb.checked=f"+field+"datNEWERcb.checked=false; f"+
                                   field + "datCLOSERcb.checked=true;\" >\n  ");
    for(int i = 0; i < UNITS.length; i++)
        input.append("    <OPTION VALUE=\"" + UNITS[i] +"\" "+
                    (m_unitCloser.equals(UNITS[i]) ?  " SELECTED>" : ">")+
                    LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_" + UNITS[i].toUpperCase()) +"\n  ");
    input.append("  </SELECT>\n  " );
    input.append("</TD>\n  ");
    // Closes the nested table, the value cell and the field row opened at the start.
    input.append("</TR></table>\n");
    input.append("</TD>\n");
    input.append("</TR>");
    return input.toString();
  }//inputDate()

  //-------------------------------------------------------------------------
  //-------------------------------------------------------------processDate
  //-------------------------------------------------------------------------

  private String processDate(String field, Map<String, String[]> paramsMap) {

      // Starts empty, so with no box checked the result is "()".
      String dat = "";

      String datNEWER = "f" + field + "dat" + "NEWER";
      String datOLDER = "f" + field + "dat" + "OLDER";
      String datCLOSER = "f" + field + "dat" + "CLOSER";
      String datFURTHER = "f" + field + "dat" + "FURTHER";
      String datAFTER = "f" + field + "dat" + "AFTER";
      String datBEFOR = "f" + field + "dat" + "BEFOR";

      // A checkbox name appears in the parameters only when the box was submitted checked, so
      // containsKey reads the check state. The value and unit entries are read with get(...)[0],
      // which expects them to be present whenever their box is.
      boolean datNEWERb = paramsMap.containsKey(datNEWER+"cb");
      boolean datOLDERb = paramsMap.containsKey(datOLDER+"cb");
      boolean datFURTHERb = paramsMap.containsKey(datFURTHER+"cb");
      boolean datCLOSERb = paramsMap.containsKey(datCLOSER+"cb");
      boolean datAFTERb = paramsMap.containsKey(datAFTER+"cb");
      boolean datBEFORb = paramsMap.containsKey(datBEFOR+"cb");

      //------- assemble date values if any is checked ----------

    if (datNEWERb || datOLDERb || datFURTHERb || datCLOSERb || datAFTERb || datBEFORb){

                //---------- older to newer ----------
        if(datNEWERb || datOLDERb) {

            // Only one pair is written: older/newer takes precedence over further/closer, which
            // takes precedence over after/before, even if boxes of several pairs were sent. The
            // separator is appended even when a side's value is empty or not all digits. For
            // example, older "5" "days" with newer unchecked yields "5 days-", and parseDate tells
            // the sides apart by the separator's position.
            if(datOLDERb) {
              String oldVal = paramsMap.get(datOLDER)[0];//get the value
              if(oldVal.length() > 0 && Helper.containsOnly(oldVal, "0..9") )
                dat += oldVal + " " +                           //date greater than
                               paramsMap.get(datOLDER+"unit")[0];
            }
            dat += "-";
            if(datNEWERb){

              String newVal = paramsMap.get(datNEWER)[0];//get the value
              if(newVal.length() > 0 && Helper.containsOnly(newVal, "0..9") )
                dat += newVal + " " +                           //date less than
                               paramsMap.get(datNEWER+"unit")[0];
            }
        }
        else if (datFURTHERb || datCLOSERb) {/* older and newer are not checked,
                                       so this is a further/closer range */

            if(datFURTHERb){

              String furVal = paramsMap.get(datFURTHER)[0];
              if(furVal.length() > 0 && Helper.containsOnly(furVal, "0..9") )
                dat += furVal + " " +
                               paramsMap.get(datFURTHER+"unit")[0];
            }
            // '+' marks the relative further/closer form, so parseDate can tell it apart from the
            // '-' forms.
            dat += "+";
            if(datCLOSERb){
              String clsVal = paramsMap.get(datCLOSER)[0];
              if(clsVal.length() > 0 && Helper.containsOnly(clsVal, "0..9") )
                dat += clsVal + " " +
                               paramsMap.get(datCLOSER+"unit")[0];
            }
        }
        else if(datAFTERb || datBEFORb){

            // Builds the lower bound as year, month and day. The year goes through
            // IMTypeDA.yearCheckAndFill when all digits, or else is the first four characters of
            // Helper.getTimeDate(). The day goes through IMTypeTM.checkAndFill with "01" as its
            // default, or becomes "01" when it is not all digits.
            if(datAFTERb) {
                            //defaults: current year + selected month + 01

                String year = (paramsMap.get(datAFTER + "yyyy")[0]);
                if(Helper.containsOnly(year,"0..9") )
                  dat += IMTypeDA.yearCheckAndFill(year,true);
                else
                  dat += Helper.getTimeDate().substring(0,4);//set return time's year

                // The month comes from the drop-down, whose values are the two-digit MMVAL
                // strings.
                dat += paramsMap.get(datAFTER + "mm")[0];

                String day = paramsMap.get(datAFTER + "dd")[0];
                if(Helper.containsOnly(day,"0..9") )
                  dat += IMTypeTM.checkAndFill(day,"01",true);
                else
                  dat += "01";
            }
            // This '-' separates the bounds; parseDate expects it at index 8 after an
            // eight-character lower bound, or at index 0 when there is none.
            dat += "-";
            // The upper bound is built the same way, but with "31" as the day default.
            if(datBEFORb){
                            //defaults: current year + selected month + 31
                String year = (paramsMap.get(datBEFOR + "yyyy")[0]);
                if(Helper.containsOnly(year,"0..9") )
                  dat += IMTypeDA.yearCheckAndFill(year,true);
                else
                  dat += Helper.getTimeDate().substring(0,4);//set return time's year

                dat += paramsMap.get(datBEFOR + "mm")[0];

                String day =    paramsMap.get(datBEFOR + "dd")[0];
                if(Helper.containsOnly(day,"0..9") )
                  dat += IMTypeTM.checkAndFill(day,"31",true);
                else
                  dat += "31";
            }
        }
    }
    dat = Helper.htmlEncode(dat);
    // Wrapped in parentheses as the first of the three parts, which parseFilterString later splits
    // on ')'.
    return "(" + dat + ")";
  }//processDate()

  //-------------------------------------------------------------------------
  //-----------------------------------------------------parse-processDow
  //-------------------------------------------------------------------------

  public static final String[] DAYSOFWEEK =
    {"Sunday", "Monday", "Tuesday", "Wednesday",
     "Thursday", "Friday", "Saturday"};

  /**
   * Message keys for short day names, indexed like DAYSOFWEEK with Sunday at 0.
   */
  public static final String[] SHORTDAYSOFWEEK =
    {"MELLEVEX_IMFILTERDATE_SUNDAY_SHORT",
     "MELLEVEX_IMFILTERDATE_MONDAY_SHORT",
     "MELLEVEX_IMFILTERDATE_TUESDAY_SHORT",
     "MELLEVEX_IMFILTERDATE_WEDNESDAY_SHORT",
     "MELLEVEX_IMFILTERDATE_THURSDAY_SHORT",
     "MELLEVEX_IMFILTERDATE_FRIDAY_SHORT",
     "MELLEVEX_IMFILTERDATE_SATURDAY_SHORT"};

  /**
   * Day-of-week state set by parseDayOfWeek: dowStates[i] is true when digit i appears in the
   * part, indexing DAYSOFWEEK, and active means at least one day is listed and the part is not
   * negated.
   */
  private boolean isDayOfWeekNegated;//is this filter negated
  private boolean isDayOfWeekActive;
  private boolean dowStates [];

                //parses the string representing days of week
  private void parseDayOfWeek(String dow) {
    // An empty part becomes "()", which holds neither '!' nor a digit, so every day reads false.
    if (dow.equals("")) dow = "()";
      // dow parameter format is (#), where # is a string of digits
      // at least one character
    isDayOfWeekNegated = dow.startsWith("!");
    isDayOfWeekActive = false;
    dowStates = new boolean[7];
    for (int i = 0; i < 7; i++) {
      // Matches each digit anywhere in the text, so order and repeats do not matter; for example,
      // "!06" negates and marks Sunday and Saturday.
      dowStates [i] = (dow.indexOf(i + "") > -1);
      isDayOfWeekActive |= dowStates [i];
    }
    // A negated part leaves active false, so inputDayOfWeek checks only the "is not" box, while
    // the day boxes keep their states.
    if (isDayOfWeekNegated)
      isDayOfWeekActive = false;
  }

  //-------------------------------------------------------------------------
  //-----------------------------------------------------------------inputDow
  //-------------------------------------------------------------------------

  private String inputDayOfWeek(String field) {
    // Paints a row with "is" and "is not" boxes, each clearing the other on focus, then a grid of
    // day names above one checkbox per day, named "dow" plus its index.
    StringBuffer styleInput = new StringBuffer(500);
    styleInput.append("\n<tr>");
    styleInput.append("<TD class=BgContrast><table border=0 celpadding=0 cellspacing=0 width=\"100%\"><tr><td>&nbsp;&nbsp;" +
                       LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_DAY_OF_WEEK") + "</td></tr></table></TD>\n  " );
    styleInput.append("<TD class=BgShadow nowrap colspan=3>\n  ");
    styleInput.append("<table border=0 cellpadding=0 cellspacing=0 width=\"100%\"><tr>\n");
    styleInput.append("<td><table border=0 cellpadding=0 cellspacing=0 width=\"100%\"><tr>\n");
    styleInput.append("<td><input type=checkbox name=\"f" + field + "dowcb\"" +
                (isDayOfWeekActive ? " CHECKED" : "") + "" +
                " onFocus= \"f"+field+"dowNcb.checked=false;\" >" + LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHIS") + "</td></tr>\n");
    styleInput.append("<tr><td><input type=checkbox name=\"f" + field + "dowNcb\"" +
                (isDayOfWeekNegated ? " CHECKED" : "") + "" +
                " onFocus= \"f"+field+"dowcb.checked=false;\" >" + LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHISNOT") + "</td></tr></table></td><td>&nbsp;&nbsp;&nbsp;</td>\n");
    styleInput.append("<td><table border=1 cellpadding=0 cellspacing=0 width=\"100%\"><tr>\n");
    for (int i = 0; i < 7; i++) {
        styleInput.append("<td><center>&nbsp;" + LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_" + DAYSOFWEEK[i].toUpperCase())  +"&nbsp;</center></td>\n");
    }
    styleInput.append("</tr><tr>\n");
    // Focusing a day box checks "is" unless "is not" is already checked, so picking days alone
    // still sends a mode box on submit.
    for (int i = 0; i < 7; i++)
        styleInput.append("<td><center><input type=checkbox name=\"f" + field + "dow" + i + "cb\"" +
                (dowStates [i] ? " CHECKED" : "") + "" +
                " onFocus=\"if(!f"+field+"dowNcb.checked) f"+field+"dowcb.checked=true\"></center></td>\n");
    styleInput.append("</tr></table></td>\n");
    styleInput.append("</tr></table>");

    styleInput.append("</td></tr>");//close this field
    return styleInput.toString();
  }//inputdow

  //-------------------------------------------------------------------------
  //---------------------------------------------------------processDow
  //-------------------------------------------------------------------------
  private String processDayOfWeek(String field, Map<String, String[]> paramsMap) {
    // Nothing is written between the parentheses unless one of the two mode boxes was sent. Then
    // "!" is written when "is not" was sent, which also wins if both were, followed by the indexes
    // of the checked days; for example, "is not" with Monday and Friday gives "(!15)".
    String dow = "";
    if (paramsMap.containsKey("f" + field + "dowcb") || paramsMap.containsKey("f" + field + "dowNcb")) {
      if (paramsMap.containsKey("f" + field + "dowNcb"))
        dow += "!";
      for (int i = 0; i < 7; i++)
        if (paramsMap.containsKey("f" + field + "dow" + i + "cb"))
          dow += "" + i;
    }
    return "(" + dow + ")";
  }//processDayOfWeek()

  //-------------------------------------------------------------------------
  //-----------------------------------------------------parse-processPod
  //-------------------------------------------------------------------------

  private String podStartHH, podStartMM,
          podEndHH, podEndMM;   //part of day begin and end

  /**
   * Negated is set by a leading '!'; active is set only when a range was found and the part is not
   * negated.
   */
  private boolean isPartOfDayNegated, isPartOfDayActive;

  /**
   * Text before the first ':', or empty when there is none; "8:30" gives "8".
   */
  private String parseHH(String hhmm) {
    int n = hhmm.indexOf(":");
    if (n == -1) return "";
    return hhmm.substring(0, n);
  }

  /**
   * Text after the first ':', or empty without one; "8:30" gives "30".
   */
  private String parseMM(String hhmm) {
    int n = hhmm.indexOf(":");
    if (n == -1) return "";
    return hhmm.substring(n + 1);
  }

  /**
   * Resetting first means a part with no '-' leaves the times blank and "is between" unchecked;
   * only a leading '!' still checks "is not between".
   */
  private void parsePartOfDay(String pod) {
    podStartHH = podStartMM = podEndHH = podEndMM = "";
    isPartOfDayNegated = isPartOfDayActive = false;
    if (pod.startsWith("!")) {
      isPartOfDayNegated = true;
      pod = pod.substring(1);
    }
    // Splits at the first '-'; for example, "!08:30-17:00" gives negated, start 08 and 30, and end
    // 17 and 00.
    int n = pod.indexOf("-");
    if (n == -1)
      return;//no time range given
    // A range counts as present even when its times are empty; for example, "-" gives an active
    // part with all four time fields empty.
    if (!isPartOfDayNegated) isPartOfDayActive = true;
    String sst,
           sed;//start and end times
    sst = pod.substring(0, n);
    sed = pod.substring(n + 1);

    podStartHH = parseHH(sst);
    podStartMM = parseMM(sst);
    podEndHH = parseHH(sed);
    podEndMM = parseMM(sed);
  }

  //-------------------------------------------------------------------------
  //-----------------------------------------------------------------inputPod
  //-------------------------------------------------------------------------

  private String inputPartOfDay(String field, boolean isTimeOnly) {
    StringBuffer styleInput = new StringBuffer(500);
    styleInput.append("\n<tr>");
    // A time-only field shows this as its only row, so the row is titled with the field's own
    // name; a date-time field uses the generic time-of-day label below its date rows.
    String label = isTimeOnly ? uiName : LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_TIME_OF_DAY");
    styleInput.append("<TD class=BgContrast><table border=0 celpadding=0 cellspacing=0>" +
                      "<tr><td>&nbsp;&nbsp;" + label + " </td></tr>" +
                      "</table></TD>\n  " );
    styleInput.append("<TD class=BgShadow nowrap colspan=3>\n  ");
    styleInput.append("<table border=0 celpadding=0 cellspacing=0 width=\"100%\"><tr>\n");
    styleInput.append("<td><input type=checkbox name=\"f" + field + "podcb\"" +
    (isPartOfDayActive ? " CHECKED" : "") + "" +
    " onFocus= \"f"+field+"podNcb.checked=false;\" >" + LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_IS_BETWEEN") + " </td>\n");
    // The times are HTML-encoded into quoted value attributes. Focusing a time box checks "is
    // between" unless "is not between" is checked, and leaving it calls the page's checkPOD
    // function with the field name.
    styleInput.append("<td> " + LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_START_TIME") + " </td><td><input type=\"text\" size=2 maxlength=2 name=\"f" + field + "podShh\" value=\"" + Helper.htmlEncode(podStartHH) + "\" " +
    "onFocus=\"if(!f"+field+"podNcb.checked) f"+field+"podcb.checked=true;\" onBlur=\"checkPOD('" + field + "')\">\n");
    styleInput.append(" : <input type=\"text\" size=2 maxlength=2 name=\"f" + field + "podSmm\"  value=\"" + Helper.htmlEncode(podStartMM) + "\" " +
    "onFocus=\"if(!f"+field+"podNcb.checked) f"+field+"podcb.checked=true;\" onBlur=\"checkPOD('" + field + "')\">\n");
    styleInput.append("</td><td rowspan=2 valign=\"center\">&nbsp;&nbsp;&nbsp;"+ LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_ENTER_TIME_24H_FORMAT") + "</td></tr><tr>\n");
    // The "is not between" box clears "is between" on focus, mirroring the first box.
    styleInput.append("<td><input type=checkbox name=\"f" + field + "podNcb\"" +
    (isPartOfDayNegated ? " CHECKED" : "") + "" +
    " onFocus= \"f"+field+"podcb.checked=false;\" >" +
    LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_IS_NOT_BETWEEN") + " </td>\n");
    styleInput.append("<td> " + LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTERDATE_END_TIME") + "</td><td><input type=\"text\" size=2 maxlength=2 name=\"f" +
    field + "podEhh\" value=\"" + Helper.htmlEncode(podEndHH) + "\" " +
        "onFocus=\"if(!f"+field+"podNcb.checked) f"+field+"podcb.checked=true\" onBlur=\"checkPOD('" +
            field + "')\">\n");
    styleInput.append(" : <input type=\"text\" size=2 maxlength=2 name=\"f" + field + "podEmm\"  value=\"" + Helper.htmlEncode(podEndMM) + "\" " +
    "onFocus=\"if(!f"+field+"podNcb.checked) f"+field+"podcb.checked=true\" onBlur=\"checkPOD('" + field + "')\">\n");
    styleInput.append("</td></tr></table>\n");

    styleInput.append("</td></tr>\n");//close the presentation of this field
    return styleInput.toString();
  }//inputPod

  //-------------------------------------------------------------------------
  //---------------------------------------------------------processPod
  //-------------------------------------------------------------------------
  //get the parameter or the default, padding it with leading zeros to two characters
  private String getParam(Map<String, String[]> paramsMap, String name, String def) {
    // Null counts as empty here. Padding adds '0' on the left until the text is at least two
    // characters, so "7" becomes "07" while "123" stays as it is.
    String value = def;
    if (paramsMap.containsKey(name)) {
      String param = paramsMap.get(name)[0];
      if (param != null && param.length() > 0) {
        for (value = param; value.length() < 2; value = "0" + value) {}
      }
    }
    return value;
  }

  private String processPartOfDay(String field, Map<String, String[]> paramsMap) {
    String pod = "";
    // Only the two mode boxes decide whether a range is written, and "!" marks "is not between".
    // Missing or empty times fall back to 00:00 for the start and 24:00 for the end; for example,
    // start hour "8" with the rest empty gives "(08:00-24:00)".
    if (paramsMap.containsKey("f" + field + "podcb") || paramsMap.containsKey("f" + field + "podNcb")) {
      if (paramsMap.containsKey("f" + field + "podNcb"))
        pod = "!";
      pod += getParam(paramsMap, "f" + field + "podShh", "00") + ":" +
             getParam(paramsMap, "f" + field + "podSmm", "00") + "-" +
             getParam(paramsMap, "f" + field + "podEhh", "24") + ":" +
             getParam(paramsMap, "f" + field + "podEmm", "00");
    }
    return "(" + pod + ")";

  }//processPod

//-------------------------------------------------------------------------
//------------------------------------------------------------parseFilter
//-------------------------------------------------------------------------

  private String uiName;

  /**
   * Sets uiName from the UIName property before any parsing, since inputDate and inputPartOfDay
   * print it.
   */
  private void parseFilterString(String fs, Properties fp) {

    uiName= Helper.htmlEncode(fp.getProperty("UIName"),true);

    if (fs != null && !"".equals(fs)) {
      // A leading '(' means the three-part form that process writes. Each step takes the text
      // between the next '(' and the first ')', then drops through that ')', so the parts must
      // come in the order date, day of week, part of day, and none may contain ')'. For example,
      // "(5 days-)(1)()" gives date "5 days-", days "1" and an empty part of day.
      if (fs.charAt(0) == '(') {//checking the format of this string
        String date = fs.substring(1, fs.indexOf(")"));
        // Drops the date part and its ')', so the next step finds the day-of-week part at the
        // start.
        fs = fs.substring(fs.indexOf(")") + 1);

        parseDate(date);

        String dow = fs.substring(1, fs.indexOf(")"));
        fs = fs.substring(fs.indexOf(")") + 1);

        parseDayOfWeek(dow);

        String partOfDay = fs.substring(1,fs.indexOf(")"));
        fs = fs.substring(fs.indexOf(")") + 1);

        parsePartOfDay(partOfDay);

        return;
      }
      //date only, without day of week and part of day
      parseDate(fs);
      // Any other non-empty string is a bare date part; the day-of-week and part-of-day state is
      // reset through their empty-input paths.
      parseDayOfWeek("");
      parsePartOfDay("");
      return;
    }
    //no filter string: reset all parts
    parseDate("");
    parseDayOfWeek("");
    parsePartOfDay("");
  }

//-------------------------------------------------------------------------
//---------------------------------------------------------------Constructor
//-------------------------------------------------------------------------

  public IMFilterDate(int maxSize) {
    super(maxSize);//pass the size to a constructor of upper class
  }

//-------------------------------------------------------------------------
//-------------------------------------------------------------------input
//-------------------------------------------------------------------------

    /**
     * @see mellevex.filters.IMFilter#input(java.lang.String, java.lang.String, java.lang.String, java.util.Properties)
     */
  @Override
  public String input(String field, String type, String fs, Properties fp) {

    // The field's type decides which rows are painted: date and date-time fields get the date and
    // day-of-week rows, and date-time and time fields get the part-of-day row; a type that is none
    // of these yields an empty string.
    IMType inpImType = IMType.getTypeFor(field, type);

    // Must run before the painters, which read the fields it fills.
    parseFilterString(fs, fp);

    String input = "";

    if ((inpImType instanceof IMTypeDA_TM) || (inpImType instanceof IMTypeDA)) {

        input += inputDate(field);
        input += inputDayOfWeek(field);
    }

    // The time-only flag passed here selects the row title in inputPartOfDay.
    if ((inpImType instanceof IMTypeDA_TM) || (inpImType instanceof IMTypeTM))
        input += inputPartOfDay(field, (inpImType instanceof IMTypeTM));

    return input;
  }

//-------------------------------------------------------------------------
//-----------------------------------------------------------------process
//-------------------------------------------------------------------------

    /**
     * @see mellevex.filters.IMFilter#process(java.lang.String, java.util.Map, java.util.Properties)
     */
  @Override
  public String process(String field, Map<String, String[]> parMap, Properties fp) {
    // Each part is at least "()", so three empty parts make six characters; the filter is returned
    // only when some part holds content, and otherwise the result is the empty string.
    String filter = processDate(field, parMap);
    filter += processDayOfWeek(field, parMap);
    filter += processPartOfDay(field, parMap);
    //more than the three empty "()" parts
    if(filter.length() > 6)
       return filter;
    else
       return "";
  }//process()

} //class
