/*
 * Renders an empty container div plus a script that, once the page has loaded, creates an
 * IMTimeLineButtons object bound to that div. The script receives the configured timeline id,
 * whether the request is integrated and whether the GetPbs servlet is in use. checkProperties
 * requires timelineId to name a TimeLine among the root part's descendants.
 */
package mellevex.layout.macro.complex;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.TimeLine;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

public class TimeLineButtonsMacro extends Macro
{

    /**
     * Property key naming the timeline part these buttons drive.
     */
    private static final String TLID = "timelineId";

    /** @param lp is the reference to the layout part to which
     * this macro expander belongs */
    public TimeLineButtonsMacro(LayoutPart lp)
    {
        super(lp);
    }

    @Override
         public void checkMandatory(Validator val)
    {
	// nothing
	;
    }

    @Override
         public void checkProperties()
    throws IMException
    {
        String tl_id = this.getProperty(TLID);
        if (tl_id == null) {
	    throw new IMException("Required property \""+TLID+"\" missing");
	}
        // check existence
        LayoutPart tl = this.getRoot().getDescendant(tl_id);
        // Fails both when no descendant has that id and when the found part is not a TimeLine.
        if ((tl == null) || (!(tl instanceof TimeLine))) {
	    throw new IMException("Content of property \""+TLID+"\" ("+tl_id+") is invalid");
	}
    }

    @Override
         public void init()
    throws IMException
    {
        // nothing
        ;
    }


    @Override
         public String getHtml(String prefix, OperatingMode opmode,
				      LayoutDataSource src, String key)
    {
        // Print-friendly, batch-approving and viewer-editing modes render only a non-breaking
        // space.
        if (opmode.equals(PRINTFRIENDLY) ||
              opmode.equalsStrict(BATCHAPPROVING) ||
              VIEWEREDITING.equalsStrict(opmode)) {
	  return prefix + "&nbsp;";
        }
        // The container div takes this macro's own id, which the script uses to find it.
        String container_id = getID();
        return prefix + "<div class='TlButtonsContainer' id='" +
            container_id + "'></div>" +
            "<SCRIPT language=\"JavaScript\">" +
            "var sid='"+src.getSession()._sid+"';" +
            "addLoadEvent(function(){ new IMTimeLineButtons( '"+ 
                container_id+"', '"+ 
                this.getProperty(TLID) + "', " + 
                ("true".equals(src.getSession().imRequest.getVal("cIntegrated"))) + ", " + 
                IMSession.isGetPbsServlet() + " );}, 1); "+  
            "</SCRIPT>\n";
    }

}
