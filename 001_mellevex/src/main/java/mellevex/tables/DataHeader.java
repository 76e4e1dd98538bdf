/*
 * Renders the two header cells for one data field of a table. The first row shows the field's
 * header name in a FieldBlock table, turned into a sort link with an arrow when the table and
 * field are sortable and links are requested. The second row shows the active filter as readable
 * text, or a filter icon, and opens the filter pop-up when links are shown. Both rows read sort,
 * filter and image settings through m_descriptor, which Header supplies.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Properties;

public class DataHeader
    extends Header
{

    /**
     * Field name used as the key into the field manager, the sort keys and the filters.
     */
    String m_field;

    public DataHeader(String field)
    {
        super();
        m_field = field;
    }

    public DataHeader(TableDescriptor descriptor, String field)
    {
        super(descriptor);
        m_field = field;
    }

    @Override
         public void printFirstRow(IMSession imSession, boolean showLinks)
    throws IOException
    {
        TableProperties tp = m_descriptor.getTableProperties();
        String imgName = "";

        imSession.out.print("<TD>");
        imSession.out.println("<TABLE class=FieldBlock cellspacing=0 cellpadding=0>");

        imSession.out.print("<TR><TD class=FieldBlockT></TD></TR>");
        imSession.out.print("<TR><TD class=FieldBlockC nowrap>");

        //col header
        //print the name of the column (header from FieldManager)
        if (m_field != null && !"".equals(m_field)) {
            String fieldNameNoSpace = m_descriptor.getFieldManager().getHeaderName(m_field);
            String fieldNameTrimmed = "&nbsp;"+fieldNameNoSpace+"&nbsp;";

            String arrowSort = "";
            String arrowSortLink = null;
            String arrowSortTitle = null;
            String arrowSortJS = null;

            //eventually print arrows, corresponding to the sort of the column and make it clickable
            if (m_descriptor.isSortable() && m_descriptor.getFieldManager().isSortable(m_field))
            {
                // Sort keys are ordered by priority. level is the 1-based position of this field
                // and ord is 2 for a "d_" prefix and 1 for any other. For sort {"a_date",
                // "d_name"} and field "name", ord is 2 and level is 2. If the field appears twice,
                // the last match wins.
                String[] sort = m_descriptor.getSort();
                int ord = 0; // none
                int level = 0; // 0 is not a sort key

                if (sort != null)
                {
                    for (int i = 0; i < sort.length; i++)
                    {
                        //sort keys are the field name behind a two-character direction prefix
                        if (m_field.equals(sort[i].substring(2)))
                        {
                            //the ord is ascending or descending depends on the sign associated to the sort key
                            ord = sort[i].startsWith("d_") ? 2 : 1;
                            level = i + 1;
                        }
                    }
                }

                // By default the header links to the first-sort link with an "order on" title; a
                // field already in the sort switches to the change link below.
                arrowSortLink = m_descriptor.getTableParams().getSortLinkFirst(m_field, m_descriptor);
                arrowSortJS = "wso('" + fieldNameNoSpace + "');return true;";
                arrowSortTitle = LocalizedMessage.getSimpleMessage("DATAHEADER_ORDER_ON") + fieldNameNoSpace;


                if (ord > 0)
                {
                    //print arrows to change the sort param
                    String nextSortLink = m_descriptor.getTableParams().getSortLinkChange(m_field, m_descriptor);

                    String imgN = (ord == 1 ? "SortAscending" : "SortDescending");
                    String jsWindowSort = "wsro();return true;";
                    String alt = LocalizedMessage.getSimpleMessage("DATAHEADER_REVERSE_SORT_ORDER");

                    // Prefers an image named with the level suffix, such as SortDescending2, and
                    // falls back to the plain name when the table properties define no such image.
                    String imgNlevel = imgN + String.valueOf(level);

                    if (null == tp.getImage(imgNlevel))
                    {
                        imgNlevel = imgN;
                    }

                    imgName = tp.getImage(imgNlevel);
                    int imgH = tp.getImageWidth(imgNlevel);
                    int imgV = tp.getImageHeight(imgNlevel);


                    // The arrow links to the reverse-order link and is drawn by the page's
                    // getImage script with the image size and alt text.
                    arrowSort =
                        "<A class=\"NonSel\" href=\"" + nextSortLink + "\" onMouseOver=\"" + jsWindowSort + "\">" +
                        "<script language=\"JavaScript\">getImage(\"" + imgName + "\", \"" + imgH + "\", \"" + imgV + "\", \"alt=\\\"" + alt + "\\\"\");</script>" +
                        "</A>";

                    //only one field is int the table sort -> the reverse link is linked also to the column name
                    if (sort.length == 1)
                    {
                      arrowSortLink = nextSortLink;
                      arrowSortJS = jsWindowSort;
                      arrowSortTitle = alt;
                    }
                }

            }

            //create a link for the column header only if requested (showLinks param)
            //if there is a sortLink create a link
            if ((arrowSortLink != null && showLinks))
            {
                // The arrow is appended only inside this branch, so without links the header
                // prints as plain text with no arrow.
                fieldNameTrimmed =
                    "<A class=\"NonSel\" href=\"" + arrowSortLink + "\"" +
                    " onMouseOver=\"" + arrowSortJS + "\"" +
                    " alt=\"" + arrowSortTitle + "\">" +
                    fieldNameTrimmed + "</A>" + arrowSort;

            }

            imSession.out.print(fieldNameTrimmed);

        }
        else
        {
            imSession.out.print("&nbsp;");
        }
        imSession.out.print("</TD></TR>");
        imSession.out.println("<TR><TD class=FieldBlockB></TD></TR></TABLE>");
        imSession.out.print("</TD>");
    }

    @Override
         public void printSecondRow(IMSession imSession, boolean showLinks) throws IOException
    {
        // The filter cell is built only when both the descriptor and the field manager allow
        // filtering on this field; otherwise the cell is empty.
        if (m_descriptor.isFilterable() && m_descriptor.getFieldManager().isFilterable(m_field))
        {
            TableProperties tp = m_descriptor.getTableProperties();
            FieldManager fMan = m_descriptor.getFieldManager();

            String filter = null, img = "";
            Properties filters = m_descriptor.getFilters();
            // filters can be null
            if (null != filters)
                filter = filters.getProperty(m_field);
            String fieldNameNoSpace = fMan.getHeaderName(m_field);
            // The alt text says "filter on" when no filter is set and "change filter on" when one
            // is.
            String alt = (filter == null ? LocalizedMessage.getSimpleMessage("DATAHEADER_FILTER_ON") : LocalizedMessage.getSimpleMessage("DATAHEADER_CHANGE_FILTER_ON")) + fieldNameNoSpace;

            imSession.out.print("<TD align=center>");

						if (filter != null)
							imSession.out.print("<div class=filtercell>");


            String contentFilter = null;
                if (filter != null)
                {
                    contentFilter = fMan.displayFilter(filter, m_field);


                    boolean neg = false;
                    if (contentFilter.startsWith("!"))
                    {
                        neg = true;
                        contentFilter = contentFilter.substring(1);
                    }

                    // A leading "~" is ignored when testing for emptiness, so "!~" alone shows as
                    // NOT followed by EMPTY in italics.
                    String simpleFilter = contentFilter;
                    if (simpleFilter.startsWith("~"))
                        simpleFilter = simpleFilter.substring(1);
                    if ("".equals(simpleFilter))
                    {
                        // null constraint (with eventual negation) - i18n version of NULL
                         contentFilter = "<i>"+(neg ? LocalizedMessage.getSimpleMessage("termNOT") : "")+
                                           LocalizedMessage.getSimpleMessage("termEMPTY")+"</i>";

                    }
                    else
                    {
                        // mark the empty alternatives of the filter
                        // with the localized EMPTY term
                        if (contentFilter.startsWith(";"))
                            contentFilter = "<i>"+LocalizedMessage.getSimpleMessage("termEMPTY")+"</i>"+contentFilter;
                        if (contentFilter.startsWith("~;"))
                            contentFilter = "<i>"+LocalizedMessage.getSimpleMessage("termEMPTY")+"</i>"+contentFilter.substring(1);
                        String filtnew = "";
                        // Scans one character at a time, replacing each "; ;" or "; ~;" with an
                        // italic EMPTY between separators. For example, "a; ;b" becomes "a;
                        // <i>EMPTY</i>;b".
                        while (contentFilter.length() > 0){
                            if (contentFilter.startsWith("; ;")) {
                                filtnew += "; <i>"+LocalizedMessage.getSimpleMessage("termEMPTY") + "</i>;";
                                contentFilter = contentFilter.substring(3);
                            } else if (contentFilter.startsWith("; ~;")){
                                filtnew += "; <i>"+LocalizedMessage.getSimpleMessage("termEMPTY")+ "</i>;";
                                contentFilter = contentFilter.substring(4);
                            } else
                            {
                                filtnew += contentFilter.charAt(0);
                                contentFilter = contentFilter.substring(1);
                            }
                        }
                        contentFilter = filtnew;
                        // A trailing empty alternative also gets the EMPTY term; for "; ~" the
                        // tilde is dropped first.
                        if (contentFilter.endsWith("; "))
                            contentFilter += "<i>"+LocalizedMessage.getSimpleMessage("termEMPTY")+"</i>";
                        if (contentFilter.endsWith("; ~"))
                            contentFilter = contentFilter.substring(0, contentFilter.length() - 1) + "<i>"+LocalizedMessage.getSimpleMessage("termEMPTY")+"</i>";
                        contentFilter = (neg ? "!" : "") + contentFilter;
                    }
                }


                String contentFilterForTitle = contentFilter;
                // the title is shown as plain text, so the <i> and <b>
                // emphasis is stripped
                contentFilterForTitle= Helper.replace(contentFilterForTitle, "<i>", "");
                contentFilterForTitle = Helper.replace(contentFilterForTitle, "</i>", "");
                contentFilterForTitle = Helper.replace(contentFilterForTitle, "<b>", "");
                contentFilterForTitle = Helper.replace(contentFilterForTitle, "</b>", "");

                // Title shown when mouse hovers above the filter;
                // it is html-encoded below

            if (showLinks)
            {
                // Without a table for this field, the first name from the static table list is
                // used as cIndexTab.
                String curTable = fMan.getTableName(m_field);
                // assure to select at least one table - if there is one
                if (curTable == null)
                    curTable = IMBaseFieldManager.staticGetTableNames(m_field).iterator().next();

                // The mouse-over calls wsf when no filter is set and wsfc when one is; the title
                // shows the filter text without emphasis.
                imSession.out.print("<A href=\"#\" onClick=\"popUpFilterWin('cField="+m_field+"&cIndexTab="+curTable+"');\" " +
                "onMouseOver=\"wsf"+(filter == null ? "" : "c")+"('"+fieldNameNoSpace+"');return true;\"" +
                " title=\"" + Helper.htmlEncode(contentFilterForTitle) + "\">");
            } else
            {
                imSession.out.print("<div title=\"" + Helper.htmlEncode(contentFilterForTitle) + "\">");
            }

            //there is a Filter now -> print it between A
            if (filter != null)
            {
                //print the filter
                imSession.out.print(contentFilter);
            }
            else
            {
                //print the Filter img
                img = tp.getImage("Filter");
                int imgH = tp.getImageWidth("Filter");
                int imgV = tp.getImageHeight("Filter");
                // The filter icon gets alt text only when links are shown.
                imSession.out.print(
                    "<script language=\"JavaScript\">getImage(\"" + img + "\", \"" + imgH + "\", \"" + imgV + "\", " + (!showLinks ? "\"\"" : "\" alt=\\\"" + alt + "\\\"\"") + ");</script>");
            }
            imSession.out.println((showLinks ? "</A>" : "</div>") + // this closes the link or <div title=...>
                                  (filter != null ? "</div>" : "") + // this closes <div class=filtercell>
                                  "</TD>");
        }
        else

        {
            // Non-filterable fields still emit a cell, keeping the second row aligned with the
            // first.
            imSession.out.print("<TD align=center>&nbsp;</TD>");
        }
    }

}
