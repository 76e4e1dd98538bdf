package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TitleTopCell;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/**
 * Class replacing the top cell for the list tables. It replaces the
 * default with a selector that allow navigation between lists.
 * <p/>
 * See <code>mellevex.tables.TopCell</code>
 * 
 */
public class ListSelectorTopCell extends TitleTopCell {
  /**
   * flag controlling admin access.
   */
  private final boolean m_isAdmin; 

  /**
   * constructs ListSelectorTopCell
   */
  public ListSelectorTopCell(TableDescriptor descriptor, boolean isAdmin) {
    super(descriptor.getTableProperties(),
          LocalizedMessage.getSimpleMessage("TOPSELECTORTOPCELL_OTHER_LISTS") + ": ");
    m_isAdmin = isAdmin;
  }

  public ListSelectorTopCell(TableDescriptor descriptor, boolean isAdmin, Properties props) {
    super(descriptor.getTableProperties(),
          LocalizedMessage.getSimpleMessage("TOPSELECTORTOPCELL_OTHER_LISTS") + ": ",
          props);
    m_isAdmin = isAdmin;
  }

  /**
   * Overrides this method to create a dropdown component at the top cell
   */
  public void printContent(IMSession imSession) throws IOException, IMException {

    if (!m_isAdmin) // Special form only for admins.
      return;

    JspWriter out = imSession.out;
    int listType = 0;
    try {
      listType = Integer.parseInt(imSession.imRequest.getVal("cListType",  "0"));
    } catch (NumberFormatException ne) {
    }
    out.println("<NOBR>");
    super.printContent(imSession); // print the cell's name

    out.println("<FONT size=4>");


    out.print("<SELECT name=\"listSelect\"");
    out.print("onChange='l=options[selectedIndex].value;");
    out.println("document.location.href=\"/cases/lists.jsp?cListType=\" + l;'>");

    String selectedValue = LocalizedMessage.getSimpleMessage(GenericUserList.LIST_TYPE_GUI_NAMES[listType]);
    Properties listValues = new Properties();
    List list = new ArrayList();
    for(int i=0; i<GenericUserList.LIST_TYPE_GUI_NAMES.length; i++) {
      String curName=LocalizedMessage.getSimpleMessage(GenericUserList.LIST_TYPE_GUI_NAMES[i]);
      list.add(curName);
      // store all list values
      listValues.setProperty(curName,i+"");
    }

    String[] listOfList = Helper.sortCaseInSensitive((String[]) list.toArray(new String[0]));
    for (int i = 0; i < listOfList.length; i++) {
      out.println("<OPTION value=\""+listValues.getProperty(listOfList[i])+"\"" + (selectedValue.equals(listOfList[i])
                ? " selected" : "") + ">" + listOfList[i]);
    }

    out.println("</SELECT>&nbsp; " + LocalizedMessage.getSimpleMessage("TOPSELECTORTOPCELL_FILTERS") + "</font></NOBR>");

  }

}
