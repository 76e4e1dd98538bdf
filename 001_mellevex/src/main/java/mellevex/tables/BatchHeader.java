/*
 * Renders the header cells of the batch column. The first row prints the localized batch label
 * followed by the content of each action, and the second row prints select-all and select-none
 * labels. m_descriptor and m_colspan come from Header, and a colspan attribute is written only
 * when more than one column is spanned.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.LocalizedMessage;

import java.io.IOException;

public class BatchHeader extends Header
{

    /**
     * Actions shown after the label; when null, the label appears alone.
     */
    protected Action[] m_action;

    public BatchHeader(Action[] action)
    {
        super();
        m_action = action;
    }

    public BatchHeader(TableDescriptor descriptor, Action[] action)
    {
        super(descriptor);
        m_action = action;
    }


    @Override
         public void printFirstRow(IMSession imSession, boolean isResponse)
    throws IOException
    {
        TableProperties tp = m_descriptor.getTableProperties();

        imSession.out.print("<TD");
        if (m_colspan > 1) {
            imSession.out.print(" colspan=" + m_colspan);
        }
        imSession.out.println(" nowrap>");

        tp.getImage("Batch");
        tp.getImageWidth("Batch");
        tp.getImageHeight("Batch");

        imSession.out.print("<sup class=\"subtitle\" style=\"color:#000000; vertical-align:super\">&nbsp; "+
                LocalizedMessage.getSimpleMessage("ALT_TEXT_BATCH") + "&nbsp;&nbsp;&nbsp;</sup>");

        if (m_action != null) {
            for (int i = 0; i < m_action.length; i++) {
                // Each action renders its own markup, with null as the second argument, in array
                // order.
                imSession.out.print(m_action[i].getContent(imSession, null));
            }
        }

        imSession.out.println("</TD>");

    }


    @Override
         public void printSecondRow(IMSession imSession, boolean isResponse)
    throws IOException
    {
        TableProperties tp = m_descriptor.getTableProperties();

        imSession.out.print("<TD valign=\"top\" class=BgContrast");
        if (m_colspan > 1) {
            imSession.out.print(" colspan=" + m_colspan);
        }
        imSession.out.println(" nowrap>");

        //Select All
        tp.getImage("SelectAll");
        tp.getImageWidth("SelectAll");
        tp.getImageHeight("SelectAll");
        // Only in a response are the labels wrapped in links calling Select_(true) or
        // Select_(false); otherwise they are plain text.
        if (isResponse) {
            imSession.out.print("<A href=\"JavaScript:Select_(true)\" "+
					"onMouseOver=\"ws('"+ LocalizedMessage.getSimpleMessage("ALT_TEXT_SELECT_ALL") +"'); return true;\">");
        }
        imSession.out.print("<sup class=\"subtitle\">&nbsp; "+ LocalizedMessage.getSimpleMessage("ALT_TEXT_SELECT_ALL") +
					"&nbsp; &nbsp; |</sup>");
        if (isResponse) {
            imSession.out.print("</a>");
        }

        //None
        tp.getImage("SelectNone");
        tp.getImageWidth("SelectNone");
        tp.getImageHeight("SelectNone");
        if (isResponse) {
            imSession.out.print("<A href=\"JavaScript:Select_(false) \" "+
            "onMouseOver=\"ws('"+ LocalizedMessage.getSimpleMessage("ALT_TEXT_NONE") +"'); return true;\">");
        }
        // The select-none label follows the select-all label and its separator in the same cell.
        imSession.out.print("<sup class=\"subtitle\">&nbsp; &nbsp;"+ LocalizedMessage.getSimpleMessage("ALT_TEXT_NONE") + "&nbsp; &nbsp;</sup>");
        if (isResponse) {
            imSession.out.print("</a>");
        }

        imSession.out.println("</td>");
    }

}
