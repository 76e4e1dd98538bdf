package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TopCell;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.Format;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/**
 * List display class - display current list and a selection control to jump to other lists
 * <p/>
 */
public class ListsTopCell extends TopCell {

  public final static String DEFAULTRESOURCE = "LISTSTOPCELL_DEFAULT";
  public final static String UNNAMEDRESOURCE = "LISTSTOPCELL_UNNAMED";

  boolean m_isAdmin;
  String m_user;
  TableDescriptor  m_descriptor;
  boolean m_readOnly;
  int m_listType;

  /**
   * Set the default properties for the table cell, e.g. align and width.
   * These may be overridden by the context table properties and by
   * <code>setProp</code>.
   *
   */
  protected void setDefaultProps() {
    setDefaultProp("width", "30%");
    setDefaultProp("align", "left");
    super.setDefaultProps();
  }

  /**
   * default Constructor. This cell must have full name so I need
   * access to this table descriptor
   *
   * @param td  table descriptor to look up name from
   * @param isAdmin true if user is admin
   */
  public ListsTopCell(int listType, TableDescriptor td, String user, boolean isAdmin) {
    this(listType, td, user, isAdmin, false);
  }

  /**
   * default Constructor. This cell must have full name so I need
   * access to this table descriptor
   *
   * @param td  table descriptor to look up name from
   * @param isAdmin true if user is admin
   * @param readOnly to determine if this is a readOnly TopCell
   */
  public ListsTopCell(int listType, TableDescriptor td, String user, boolean isAdmin, boolean readOnly) {
    this(listType, td, user, isAdmin, readOnly, null);
  }

  /**
   * default Constructor. This cell must have full name so I need
   * access to this table descriptor
   *
   * @param td  table descriptor to look up name from
   * @param readOnly to determine if this is a readOnly TopCell
   */
  public ListsTopCell(int listType, TableDescriptor td, String user, boolean isAdmin, boolean readOnly ,  Properties props) {
    super (td.getTableProperties(), props);
    m_descriptor = td;
    m_user = user;
    m_isAdmin = isAdmin;
    m_readOnly = readOnly;
    m_listType = listType;
  }

  private String getDisplayNameOfList(String currentList){
    String returnValue = "".equals(currentList)? "&nbsp;": Helper.htmlEncode(currentList);
    if (".access".equals(currentList))
      returnValue = LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_GLOBAL_RESTRICTION");
    else if (".archive".equals(currentList))
      returnValue = LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_ARCHIVE_FILTER");
    if("prefetch".equals(currentList))
      returnValue = LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_PREFETCH");
    if("prefetch-lite".equals(currentList))
      returnValue = LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_PREFETCH_THUMBNAILS");
    return returnValue;
  }

  /**
   * Print the top cell based on the state of the ListDescriptor
   *
   * @param iSes
   * @throws IOException
   * @throws IMException
   */
  public void printContent(IMSession iSes) throws IOException, IMException {
    JspWriter out = iSes.out;
    ListDescriptor ld = iSes.imRequest.getListDescriptor();
    String user = iSes.regID;

    String unnamed = LocalizedMessage.getSimpleMessage(DEFAULTRESOURCE);
    String customTxt = " --- " + LocalizedMessage.getSimpleMessage(UNNAMEDRESOURCE) + " --- ";

    String listName = "";
    if (ld.isStateCustom() || ld.isStateNewCompound()) {
      listName = customTxt;
    }
    else {
      if (ld.isStateFolder()) {
        listName = Helper.htmlEncode("<" + ld.getListName() + ">");
        user = ld.getListOwner();
      }
      else {
        if (ld.isStateSaved())
          {
            listName = ld.getListName();
            user = ld.getListOwner();
          }
        else
          listName = unnamed;
      }
    }

    if (m_readOnly) {
      out.println("<NOBR><FONT size=4>");
      // print out the title row
      out.println("<B>&nbsp; " + user + ": ");
      out.print((listName.startsWith("&lt;") ? listName : Helper.htmlEncode(listName)) + "</b></font></NOBR></td>");
      return;
    }
    String basePage = GenericUserList.getPrimaryPage(m_listType);
    ResultSet r;
    String group = "";
    // look up the group of the current user
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?")) {
      ps.setString(1, m_user);
      r = ps.executeQuery();
      if (r.next())
         group = r.getString("AGROUP");
    } catch (Throwable th) {
      Helper.DEBUG("ListsTopCell.printContent", Helper.throwable2String(th));
    }
    out.println("<table cellspacing=0 cellpadding=0 height=100%><tr><td>");

    out.println("<NOBR><FONT size=4>");
    // print out the title row : create the item list selector

    String displayUserName = user;
    if (displayUserName.startsWith("#")) // show group names without the leading #
      displayUserName = user.substring(1) + " group";

    if (user.equals("#" + group) || user.equals(m_user) ) // the current user is looking at his own index
      out.println("<B>&nbsp; " + displayUserName + " :</b></font>");
    else
    {
      String extraParam = "";
      if (iSes.imRequest.m_context != null && iSes.imRequest.m_context.length() > 0)
        extraParam = "?cDisposableContext="+Helper.URLEncode(iSes.imRequest.m_context);
      String curLink = "index.jsp" + extraParam;
      String altText  = "Back to "+iSes.regID+"'s lists";
      out.println("<B>&nbsp; "+"<a href=\"" + curLink + "\" alt=\"" + altText + "\" title=\""+altText+"\">"+
                  displayUserName + "</a> :</b></font>");
    }
    String curPrintableUser = "";
    String curUser = user;
    // curUser is now the accounts folder that will be accessed: an admin may access any user's folder
    if (m_isAdmin && !user.startsWith("#"))
      curUser = user;
    else
      curUser = m_user;

    curPrintableUser = Helper.URLEncode(curUser+"/");
    curUser += "/";

    String paramList = "\"\"";
    if (iSes.imRequest !=  null && iSes.imRequest.m_context != null && iSes.imRequest.m_context.length() > 0)
        paramList = "\"cDisposableContext="+Helper.URLEncode(iSes.imRequest.m_context)+"\"";

    String listType = "\"cList_"+m_listType+"=\"";
    out.print("<SELECT NAME=\"selOtherLists\" ");
    // jump to the selected list on change
    out.println("onChange='jumpToList(\"" +basePage+"\", this, "+(listType)+ ", "+paramList +");'>");

    FilenameFilter lsnFilter;
    if (m_isAdmin) // superuser --admin
    {
      lsnFilter = new FilenameFilter()
                  {
                    // Predicate function to filter the list names.
                    public boolean accept(File filedir, java.lang.String name)
                    {
                      return(name.endsWith(".lsn") && !name.startsWith(".")); // exclude hidden lists
                    }
                  };
    }
    else
    {
        lsnFilter = new FilenameFilter()
                    {
                      // Predicate function to filter the list names.
                      public boolean accept(File filedir, java.lang.String name)
                      {
                        return(name.endsWith(".lsn") && !(name.equals("max.lsn")) && !(name.equals(".default.lsn")) && !(name.equals(".backup.lsn")) && !(name.equals(".access.lsn")));
                      }
                    };
      }

      // print out the current list selection value to avoid the default "Unnamed List"
      if (customTxt.equals(listName) || ld.isStateFolder()) // if the list is custom folder then needs be written into opt
        out.println("<OPTION value=\"" + listName + "\" selected> " + listName + " ");

      // print out the default list template
      out.println("<OPTION value=\"\"" + (unnamed.equals(listName) ? " selected" : "") + ">" + unnamed);

      File subDir;
      String[] listnames;
      ArrayList lst;
      if (!user.startsWith("#") || user.equals("#" + group)) { // current user
        out.println("<optgroup label=\"" + LocalizedMessage.getCompoundMessage("LISTSTOPCELL_USERS_LIST", new Format[]{null}, new Object[]{curUser.substring(0, curUser.length() - 1)}, false) + ":\">");
        try {
          subDir = new File(IMType.getFilterDirectoryName(m_listType, curUser.substring(0, curUser.length() - 1)));
          lst = new ArrayList();
          listnames = subDir.list(lsnFilter);
          for (int i = 0; i < listnames.length; i++) {
            lst.add(listnames[i].substring(0, listnames[i].length() - 4));
          }

          String[] usersLst = Helper.sortCaseInSensitive((String[]) lst.toArray(new String[0]));
          for (int j = 0; j < usersLst.length; j++) {
            String encodedfolder = Helper.URLEncode(usersLst[j]);
            String displayListName = getDisplayNameOfList(usersLst[j]);
            if (usersLst[j].equals(listName) && !user.startsWith("#")) {
              out.println("<OPTION value=\"" + curPrintableUser + encodedfolder + "\" selected>" + displayListName);
            }
            else {
              out.println("<OPTION value=\"" + curPrintableUser + encodedfolder + "\">" + displayListName);
            }
          }
        } catch (Throwable th) {
        }

        out.println("</optgroup label=\"\">");
      }
      // current user or the group's folder being accessed
      if ((m_user.equals(user)) || (m_user != user) && user.startsWith("#")) {
        String listGroup = group; // the group whose lists the options open
        if (m_user.equals(user) || user.substring(1).equals(group)) {
          out.println("<optgroup label=\"" + LocalizedMessage.getSimpleMessage("LISTSTOPCELL_GROUPS_LISTS") + ":\">");
          subDir = new File(IMType.getFilterDirectoryName( m_listType, "#" + group));
        }
        else {
          out.println("<optgroup label=\"" + user.substring(1) + " " + LocalizedMessage.getSimpleMessage("LISTSTOPCELL_GROUPS_LISTS").toLowerCase() + ":\">");
          subDir = new File(IMType.getFilterDirectoryName( m_listType, user));
          listGroup = user.substring(1);
        }

        lst = new ArrayList();
        listnames = subDir.list(lsnFilter);
        for (int i = 0; listnames != null && i < listnames.length; i++) {
          lst.add(listnames[i].substring(0, listnames[i].length() - 4));
        }

        String[] usersLst = Helper.sortCaseInSensitive((String[]) lst.toArray(new String[0]));
        for (int j = 0; j < usersLst.length; j++) {
          String encodedfolder = Helper.URLEncode(usersLst[j]);
          String displayListName = getDisplayNameOfList(usersLst[j]);
          if (!usersLst[j].equals(listName) || !user.startsWith("#"))
            out.println("<OPTION value=\"" + "%23" + listGroup + "%2F" + encodedfolder + "\">" + displayListName);
          else
            out.println("<OPTION value=\"" + "%23" + listGroup + "%2F" + encodedfolder + "\" selected>" + displayListName);
        }
        out.println("</optgroup label=\"\">");
      }
      out.println("</select>&nbsp;");
    // create the 'dotdot' link
    if (iSes.hasRight("I"))
    {
    out.println("</td><td>");
    out.println(JSHelper.getJsButtonSLink(iSes, "/cases/lists.jsp?cListType="+m_listType, "dotdotButton", 0, 0, LocalizedMessage.getSimpleMessage("ALT_TEXT_SEE_LISTS")));
    }
    out.println("</td></tr></table></nobr>");
  }
}
