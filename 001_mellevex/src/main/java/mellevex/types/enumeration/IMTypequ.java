/*
 * Maps queue states to localized labels. The six state constants hold English message texts, and
 * LEVELS lists them as the enumeration. STAT_SHORT maps each English text back to its message key,
 * so displayText can localize a stored value.
 */
package mellevex.types.enumeration;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSelect;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.util.Properties;

public final class IMTypequ extends IMTypeEnum 
{
  public static final String FAILED       = LocalizedMessage.getEnglishMessage ("IMTYPEQU_FAILED");
  public static final String SUSPENDED    = LocalizedMessage.getEnglishMessage ("IMTYPEQU_SUSPENDED");
  public static final String NOTSCHEDULED = LocalizedMessage.getEnglishMessage ("IMTYPEQU_UNPROCESSED");
  public static final String SCHEDULED    = LocalizedMessage.getEnglishMessage ("IMTYPEQU_SCHEDULED");
  public static final String RUNNING      = LocalizedMessage.getEnglishMessage ("IMTYPEQU_RUNNING");
  public static final String RETRY        = LocalizedMessage.getEnglishMessage ("IMTYPEQU_RETRY");

  public static final String LEVELS [] = {FAILED, NOTSCHEDULED, RETRY, RUNNING, SCHEDULED, SUSPENDED };
  
  /**
   * Keys are the English texts, so a lookup matches only those exact strings after trimming.
   */
  private static Properties STAT_SHORT = new Properties();
  static
  {
    STAT_SHORT.setProperty (FAILED, "IMTYPEQU_FAILED");
    STAT_SHORT.setProperty (SUSPENDED, "IMTYPEQU_SUSPENDED");
    STAT_SHORT.setProperty (NOTSCHEDULED, "IMTYPEQU_UNPROCESSED");
    STAT_SHORT.setProperty (SCHEDULED, "IMTYPEQU_SCHEDULED");
    STAT_SHORT.setProperty (RUNNING, "IMTYPEQU_RUNNING");
    STAT_SHORT.setProperty (RETRY, "IMTYPEQU_RETRY");
  }
  
  public IMFilter getFilter(int maxSize) 
  {
    IMFilterSelect imFilterSelect = new IMFilterSelect(maxSize);
    imFilterSelect.setNonStrict();
    return imFilterSelect;
  }
  public String[] enumValues() 
  {
    return LEVELS;
  }
  
  /**
   * One leading and one trailing '*' are removed before the lookup, and the rest is then trimmed,
   * so "*"+RUNNING+"*" shows the localized IMTYPEQU_RUNNING text. Null or empty gives "", and text
   * that matches no state falls back to the failed label.
   */
  public String displayText(String textToBeDisplayed) 
  {
    Helper.DEBUG("qudisplayvalue:" + textToBeDisplayed);

    if (textToBeDisplayed != null)
    {
      if (textToBeDisplayed.startsWith("*"))
      {
        textToBeDisplayed = textToBeDisplayed.substring(1);
      }
      if (textToBeDisplayed.endsWith("*"))
      {
        textToBeDisplayed = textToBeDisplayed.substring(0, textToBeDisplayed.length() - 1);
        Helper.DEBUG("qudisplayvaluemodified:" + textToBeDisplayed);
      }
    }
    return ((null == textToBeDisplayed || textToBeDisplayed.length() == 0) ? "" :
                     LocalizedMessage.getSimpleMessage(STAT_SHORT.getProperty(textToBeDisplayed.trim(), "IMTYPEQU_FAILED")));
  }
}
