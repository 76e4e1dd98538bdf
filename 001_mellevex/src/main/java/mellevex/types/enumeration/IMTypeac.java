/*
 * Shows an on/off flag as a check or cross image inside an Oper_ JavaScript link that configures
 * the column's action for the row's user and list.
 */
package mellevex.types.enumeration;

import mellevex.actions.DcActionManager;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.util.Properties;

public class IMTypeac  extends IMTypeEnum
{
   static String[] VALUERANGE={"off","on"};
  
  public String displayText(String value) 
  {
    return ("on".equals(value) ? LocalizedMessage.getSimpleMessage("termON") : LocalizedMessage.getSimpleMessage("termOFF"));
  }

  public String displayField(String value, String colID, Result record, Properties featureFieldTab, IMSession session) 
  {
    String qUser = record.getValue("LUSR");
    String encodedUser = Helper.URLEncode(qUser);
    String reaction = DcActionManager.getActionForColID(colID).getName();
    
    // Users whose LUSR starts with "#" show n/a unless the action is Notify.
    if(qUser != null && qUser.startsWith("#") && !reaction.equals("Notify"))
      return "<CENTER>n/a</CENTER>";
    
    boolean bChecked = "on".equals (value);
    String img = bChecked ? "<IMG SRC='/imadmin/art/check.gif' BORDER=none>" 
                          : "<IMG SRC='/imadmin/art/cross.gif' BORDER=none>";
    String encodedList = Helper.encodeByRty (record.getValue("LLST"));      
    String imgTitle =  Helper.URLEncode("Configure " + reaction);   
    
    // Even then, without the A right they get only the image, with no link.
    if(qUser != null && qUser.startsWith("#"))
    {
      if (session.regRights.indexOf("A") == -1)
        return "<CENTER>"+img+"</CENTER>";
    }
    
    // The user is URL-encoded twice here, while the list goes through encodeByRty.
    return "<CENTER><A href=\"Javascript:Oper_('"+Helper.URLEncode(encodedUser)+"','"+encodedList+"','"+imgTitle+"');\">"+img+"</A></CENTER>";
  } 
  
  public String[] enumValues() 
  {
    return VALUERANGE;
  }
}
