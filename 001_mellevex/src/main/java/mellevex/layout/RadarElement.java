/*
 * Renders a layout part that shows a link opening a radar view in the browser, sized from its
 * width and height properties. Its part type decides in which operating modes it is visible. check
 * reports duplicate IDs after first renaming the part to a free ID. The link is shown only to
 * sessions holding right "6".
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RadarElement extends ChildlessLayoutPart {
    public static final String TAG      = "radarelement";
    public static final String TEMPLATE = "template";

    public static final String WIDTH    = "width";
    public static final String HEIGHT   = "height";

    /**
     * Maps each editable property to either a set of allowed values or an empty string. PROPSLIST
     * holds the same names in a fixed order, which a HashMap does not keep.
     */
    private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
    private static final List<String> PROPSLIST = new ArrayList<>();

    static {
        Set<String> setPartTypes = new HashSet<String>();
        setPartTypes.add( "normal" );
        setPartTypes.add( "editonly" );
        setPartTypes.add( "viewonly" );
        VALIDPROPS.put("parttype", setPartTypes );
        PROPSLIST.add("parttype");

        VALIDPROPS.put( WIDTH, "" );
        PROPSLIST.add( WIDTH);

        VALIDPROPS.put( HEIGHT, "");
        PROPSLIST.add( HEIGHT );

        VALIDPROPS.put( "id", "");
        PROPSLIST.add( "id" );
    }

    public RadarElement(LayoutPart lpParent){
        super(lpParent, VALIDPROPS);
    }

    /**
     * An unset part type counts as "normal".
     */
    public String getType(){
        String sType = m_properties.getProperty("parttype");
        if (sType==null) sType = "normal";
        return sType;
    }

    /**
     * When another part already uses this ID, the part is renamed to the first free suffix before
     * throwing. If "radar" and "radar (0)" are taken, it becomes "radar (1)", and the message
     * still names "radar".
     */
    public void check() throws IMException{
        checkProperties();
        String sID = getID();
        if (getRoot().getDescendant(sID, this)!=null){
            int i = 0;
            while (isIDinUse(sID+" ("+i+")", true)) ++i;
            setID(sID + " (" + i + ")");
            throw new IMException("Duplicate ID: \""+sID+"\"!");
        }
    }

    public String generateXML(String sPrefix){
        return generateXML(sPrefix, TAG);
    }

    public void parseXML(String sLine, BufferedReader br) throws IMException{
        parseXML(sLine, br, TAG);
    }

    /**
     * XML editing always shows the part and print-friendly mode never does; "editonly" appears
     * only in EDITING. "viewonly" appears in VIEWING, and in EDITING only for a final
     * ReportDataSource. Any other source type, or any error, hides it.
     */
    protected boolean isVisible(OperatingMode opMode, LayoutDataSource ds){
        String sType=getType();

        if (opMode.equals(XMLEDITING)) return true;
        if (opMode.equals(PRINTFRIENDLY)) return false;
        if (sType.equals("editonly") && (!opMode.equals(EDITING))) return false;
        if (sType.equals("viewonly") && (!opMode.equals(VIEWING))) {
            try {
                if (opMode.equals(EDITING) && ((ReportDataSource) ds).isFinal())   {
                    return true;
                }
                else    return false;
            } catch (Throwable ex)  {
                return false;
            }
        }
        return true;
    }

    public String getPropertiesForm(String sPrefix, IMSession imSession){
        return getPropertiesForm(sPrefix, imSession, VALIDPROPS, PROPSLIST, null);
    }

    /**
     * Sessions without right "6" get a non-breaking space, so the surrounding layout keeps its
     * cell.
     */
    public String getNonXmlEditingHtml(String sPrefix, OperatingMode operatingMode, LayoutDataSource ds, String sRenderID)
    {
        IMSession imSession=ds.getSession();

        if ( !imSession.hasRight("6") ) {
            return "&nbsp;";
        }

        StringBuilder sbOut=new StringBuilder();

        // Defaults apply when the properties are unset. Both values go through JSHelper.toJSON
        // before being placed inside the JavaScript call.
        String sWidth  = getProperty("width", "530px");
        String sHeight = getProperty("height", "620px");

        sbOut.append( "&nbsp;&nbsp;<A href='javascript:openRadar( " + JSHelper.toJSON(sWidth) + ", " + JSHelper.toJSON(sHeight) + " )'>" );
        sbOut.append( JSHelper.getJsImage(imSession,
            "/art/b/radar.png", LocalizedMessage.getSimpleMessage("CASES_RV_OPEN_RADAR") ) );
        sbOut.append( "</A>" );

        return sbOut.toString();
    }
}
