/*
 * Holds the top of a layout tree, which is read from and written to ISO-8859-1 XML files, and
 * passes most work to a single root part kept at index 0 of its children. parseFile checks the XML
 * header and reads an optional layout-type line. It builds the root, then passes the remaining
 * lines to parseXML, which creates the real root part with getPart. getHtml picks a style resource
 * from the operating mode and reserves a render ID in the shared RENDERMAP. It renders the root
 * part, appends focus and trailing markup, then frees the ID. jsCommands is recreated on each
 * getHtml call, so addJSCommand only works after rendering has started.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.StyleToolbox;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LayoutRoot extends LayoutPart{
    private static final String TYPE_XML_LINE_PREFIX="<layout type=\"";
    private static final String TYPE_XML_LINE_SUFFIX="\">";
    private StringBuffer jsCommands;

    /**
     * Builds the exact line the constructor matches against; for example "report" gives <layout
     * type="report">.
     */
    private static String getXmlLayoutLine(String type){
        return TYPE_XML_LINE_PREFIX+type+TYPE_XML_LINE_SUFFIX;
    }

    public static final LayoutRoot createLayoutRoot(String sType){
        return new LayoutRoot(getXmlLayoutLine(getShortLayoutType(sType)), sType);
    }

    /**
     * The first line must start with the XML 1.0 declaration. If the next line is not a
     * layout-type line, the type defaults to "report" and that line is kept as the root part's
     * first line.
     */
    public static LayoutRoot parseFile(String sFileName, String sFullLayoutType) throws Exception {DEBUG("parseFile");
        try (BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(sFileName),"ISO-8859-1"))) {
            String sLine=br.readLine().trim();
            if (!sLine.startsWith("<?xml version=\"1.0\""))
            {
                throw new IMException("Incorrect header in file \""+sFileName+"\"");
            }
            sLine=readLine(br);
            String sLayoutTypeXMLLine=getXmlLayoutLine("report");
            if (sLine.startsWith(TYPE_XML_LINE_PREFIX)){
                sLayoutTypeXMLLine=sLine;
                sLine=readLine(br);
            }
            // The type line must equal one generated from LAYOUTTYPES exactly, or the constructor
            // throws a RuntimeException.
            LayoutRoot result=new LayoutRoot(sLayoutTypeXMLLine, sFullLayoutType);
            result.parseXML(sLine, br);
            result.init();
            // Set after a successful parse, so save() writes back to the file just read.
            result.setXmlFileName(sFileName);
            return result;
        }
    }

    /**
     * Any existing file is deleted first. The file name is recorded only after the write succeeds,
     * so a failed write leaves the previous name in place.
     */
    public static void writeFile(LayoutRoot lrRoot, String sFileName) throws IOException
    {DEBUG("writeFile");
        String sContent="<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"+lrRoot.generateXML("");
        (new File(sFileName)).delete();
        try (FileOutputStream fos=new FileOutputStream(sFileName)) {
            fos.write(sContent.getBytes("ISO-8859-1"));
        }
        lrRoot.setXmlFileName(sFileName);
    }

    /**
     * Synchronized so two threads cannot pick the same free key; it takes the lowest unused
     * number, so with "0" and "1" in RENDERMAP it returns "2". IDs freed by destructRenderStuff
     * are reused.
     */
    protected static synchronized String generateRenderID(){
        int iId=0;
        while (RENDERMAP.containsKey(iId+"")) ++iId;
        getRenderStuff(iId+"");  // doing this soon to declare our intention for the ID :-)
        return iId+"";
    }

    protected static void destructRenderStuff(String sRenderID){
        RENDERMAP.remove(sRenderID);
    }

    private String m_layoutType;
    private String m_sFullLayoutType;

    private final IMBaseFieldManager m_fieldManager;

    public String getLayoutType(){
        return m_layoutType;
    }

    public String getFullLayoutType(){
        return m_sFullLayoutType;
    }

    public IMBaseFieldManager getFieldManager(){
        return m_fieldManager;
    }

    private String getXmlLayoutLine(){
        return getXmlLayoutLine(getLayoutType());
    }

    private Validator m_validator;

    /**
     * Renders the hidden form used to add a part in XML editing; cPrevID and cChildType are left
     * blank in the markup.
     */
    protected String getNewForm(IMSession imSession, String sPrefix){
        StringBuffer sbRes=new StringBuffer(sPrefix+"<form method=post name=\"addChildForm\" id=\"addChildForm\" action=\"editReportXml.jsp\">\n");
        String sIn=indent(sPrefix);
        sbRes.append(sIn+"<input type=hidden name=\"cOp\" value=\"add\">\n");
        sbRes.append(sIn+"<input type=hidden name=\"scrollx\" value=\"0\">\n");
        sbRes.append(sIn+"<input type=hidden name=\"scrolly\" value=\"0\">\n");
        sbRes.append(sIn+"<input type=hidden name=\"cLayoutType\" value=\""+getLayoutType()+"\">\n");
        sbRes.append(getCFileNameLine(imSession, sIn));
        sbRes.append(sIn+"<input type=hidden name=\"cID\" value=\""+getID()+"\">\n");
        sbRes.append(sIn+"<input type=hidden name=\"cPrevID\" value=\"\">\n");
        sbRes.append(sIn+"<input type=hidden name=\"cChildType\" value=\"\">\n");
        sIn=unIndent(sIn);
        sbRes.append(sIn+"</form>\n");
        return sbRes.toString();
    }


    /**
     * Stays null for a root built by createLayoutRoot until save(String) or setXmlFileName is
     * called; save() passes this value to writeFile as the target file name.
     */
    private String m_fileName=null; // ...this will hold the XML file (if any) where layout part information goes to
    private String m_shortFileName=null; // ...same as above, but without the path

    public final String getXmlFileName(){
        return m_fileName;
    }

    public final String getShortXmlFileName(){
        return m_shortFileName;
    }

    /**
     * Only '/' counts as a separator, so "dir/sub/a.xml" gives "a.xml" while a backslash path
     * stays whole. A null name throws at lastIndexOf after m_fileName has already been set.
     */
    public final void setXmlFileName(String sXmlFileName){
        m_fileName=sXmlFileName;
        m_shortFileName=sXmlFileName;
        int iSlashIdx=sXmlFileName.lastIndexOf('/');
        if (iSlashIdx>-1){
            m_shortFileName=sXmlFileName.substring(iSlashIdx+1);
        }
    }

    public void setValidator(Validator validator){
        this.m_validator=validator;
    }

    public Validator getValidator(){
        return m_validator;
    }

    /**
     * Always holds one part at index 0 after construction and after parseXML, and every delegating
     * method reads that entry.
     */
    private final List<LayoutPart> children=new ArrayList<LayoutPart>();

    /**
     * Scans LAYOUTTYPES for the entry whose generated type line equals sTypeXMLLine and keeps its
     * short form. The full type falls back to that short type when null.
     */
    public LayoutRoot(String sTypeXMLLine, String sFullLayoutType){
        super(null, null);
        for (int i=0; i<LAYOUTTYPES.size(); ++i){
            if (getXmlLayoutLine(getShortLayoutType(LAYOUTTYPES.get(i))).equals(sTypeXMLLine)){
                m_layoutType=getShortLayoutType(LAYOUTTYPES.get(i));
                break;
            }
        }
        m_sFullLayoutType = sFullLayoutType==null?m_layoutType:sFullLayoutType;

        // The field manager is looked up before the type check below, with a null type if nothing
        // matched, and falls back to the default manager when the lookup gives null.
        IMBaseFieldManager fieldManager = DBLayoutFactory.getDefaultFieldManager(null, m_sFullLayoutType);
        if (fieldManager == null){
            fieldManager = IMBaseFieldManager.DEFAULTFIELDMANAGER;
        }
        m_fieldManager = fieldManager;

        if (m_layoutType==null){
            throw new RuntimeException("unrecognized layout descriptor: "+sTypeXMLLine);
        }
        LayoutPart lpRoot;
        // "ctrm" layouts get an Element as the placeholder root and all other types get an
        // AreaGroup; parseXML replaces it with the parsed part.
        if ("ctrm".equals(m_layoutType)){
            lpRoot=new Element(this);
        }else{
            lpRoot=new AreaGroup(this);
        }
        // Capitalizes the type for the root ID, so "report" becomes "ReportRoot"; an IMException
        // from setID is wrapped in a RuntimeException.
        try{
            String sType=getLayoutType();
            char cFirst=sType.charAt(0);
            sType=Character.toUpperCase(cFirst)+sType.substring(1);
            lpRoot.setID(sType+"Root");
        }catch (IMException ime){throw new RuntimeException("This shouldn't have happened!!!");}
        children.add(0, lpRoot);
    }

    protected boolean isVisible(OperatingMode opMode, LayoutDataSource ds){
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }

    public LayoutRoot getRoot(){return this;}

    public List<LayoutPart> getChildren(){return children;}

    public void fwdChild(String sID) throws IMException
    {throw new RuntimeException("This method has no meaning for LayoutRoots!!!");}

    public void addChild(String sPrevID, String sChildType, IMRequest req) throws IMException
    {throw new RuntimeException("This method has no meaning for LayoutRoots!!!");}


    public void bckChild(String sID) throws IMException
    {throw new RuntimeException("This method has no meaning for LayoutRoots!!!");}

    public void removeChild(String sID) throws IMException
    {throw new RuntimeException("This method has no meaning for LayoutRoots!!!");}


    public LayoutPart clone(LayoutPart newParent) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
    {throw new RuntimeException("This method has no meaning for LayoutRoots!!!");}

    /**
     * Errors are not propagated. The message is stored on the root part and cleared when the check
     * passes, so a later render can show it.
     */
    public void check() throws IMException
    {
        LayoutPart lp=children.get(0);
        try{
            lp.check();
            lp.m_serror=null;
        } catch (IMException ime){
            lp.m_serror=ime.getMessage();
        }
    }
    
    public String generateXML(String sPrefix){
        return getXmlLayoutLine()+"\n"+children.get(0).generateXML(sPrefix);
    }

    public String getHtml(String sPrefix, OperatingMode operatingMode, LayoutDataSource ds){
        return getHtml(sPrefix, operatingMode, ds, null);
    }

    /**
     * Reserves an ID, then overwrites its reserved entry with the caller's initial values. Those
     * values are dropped when rendering finishes.
     */
    public String getHtml(String sPrefix, OperatingMode operatingMode, Properties pInitValues, LayoutDataSource ds){
        String sRenderID = generateRenderID();
        RENDERMAP.put(sRenderID, pInitValues);
        return getHtml(sPrefix, operatingMode, ds, sRenderID);
    }

    public void addJSCommand(String sNewJS){
        jsCommands.append("  "+sNewJS+"\n");
    }
    
    public void writeJSCommands(IMSession imSession) throws IOException{
        if (jsCommands==null || jsCommands.length()==0) return;
        imSession.out.println("<script language=javascript>\n"+jsCommands+"</script>");
    }

    /**
     * The validator lookup is skipped in XML editing, and its return value is not used here.
     * Pre-validation runs only if setValidator has supplied one.
     */
    public String getHtml(String sPrefix, OperatingMode operatingMode, LayoutDataSource ds, String sRenderID){
        jsCommands=new StringBuffer();
        if (!XMLEDITING.equals(operatingMode)){
            Validator.getValidator(ds, this);
        }
        if (this.m_validator!=null) m_validator.doPreValidation();
        String sStyleResourceName="LayoutStyles";
        // Checks run in a fixed order, and BATCHAPPROVING uses equalsStrict instead of equals. For
        // example, VIEWING gives "LayoutStylesView"; an unhandled mode throws.
        if (VIEWING.equals(operatingMode)) sStyleResourceName+="View";
        else if (BATCHAPPROVING.equalsStrict(operatingMode)) sStyleResourceName+="BatchReportSign";
        else if (EDITING.equals(operatingMode)) sStyleResourceName+="Edit";
        else if (PRINTFRIENDLY.equals(operatingMode)) {
            sStyleResourceName+="Printfriendly";
        }else if (XMLEDITING.equals(operatingMode)) sStyleResourceName+="XMLEdit";
        else throw new RuntimeException("Unhandled operatingMode: "+operatingMode);
        String sNewChildForm="";
        // The add-child form is rendered only in XML editing and appears before the content.
        if (XMLEDITING.equals(operatingMode)) sNewChildForm=getNewForm(ds.getSession(), sPrefix);
        String sStyle=StyleToolbox.getStylePart(ds.getSession(), sStyleResourceName);
        // VIEWEREDITING adds a second style part on top of the one picked above.
        if (VIEWEREDITING.equalsStrict(operatingMode)) sStyle+=StyleToolbox.getStylePart(ds.getSession(), "LayoutStylesViewerEdit");
        // A caller-supplied ID is used as given; otherwise a fresh one is reserved here.
        if (sRenderID==null) sRenderID=generateRenderID();
        String sContent=children.get(0).getHtml(sPrefix, operatingMode, ds, sRenderID);
        // A focus target in the request wins. Only in EDITING with no such target does the
        // "ID2BFocused" value recorded during rendering apply.
        String sID2GiveFocus=ds.getSession().imRequest.getVal("state_focused_element", "");
        if ("".equals(sID2GiveFocus) && EDITING.equals(operatingMode)) sID2GiveFocus = getRenderStuff(sRenderID).getProperty("ID2BFocused", "");
        String sFocusScript="";
        // the ID ends up inside a JS string literal, so quotes, backslashes and tags are escaped
        String sEscapedID=sID2GiveFocus.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c");
        // No script is emitted when there is no ID, and any error from the lookup or focus is
        // swallowed in the browser.
        if (sID2GiveFocus.length()>0) sFocusScript="<script language=javascript>try {my_getelementbyid(\""+sEscapedID+"\").focus();} catch (e){}</script>";
        // Must be read before the entry is removed on the next line. The removal also applies to
        // IDs passed in by the caller.
        String sAfterPart=getRenderStuff(sRenderID).getProperty("afterPart", "");
        destructRenderStuff(sRenderID);
        return sStyle+sNewChildForm+sContent+sFocusScript+sAfterPart;
    }

    public void save() throws IOException
    {writeFile(this, getXmlFileName());}

    public void save(String sLayoutFileName) throws IOException
    {writeFile(this, sLayoutFileName);}

    public void init(){
        // Nothing to do here!
    }

    /**
     * Replaces the placeholder from the constructor with the part getPart builds for sLine. That
     * part parses the rest of the reader and is then initialized.
     */
    public void parseXML(String sLine, BufferedReader br) throws IMException{
        children.clear();
        LayoutPart rootPart=getPart(sLine, this);
        children.add(rootPart);
        rootPart.parseXML(sLine, br);
        rootPart.init();
    }

    public boolean isInType(String sType){
        return false;
    }

    public String getPropertiesForm(String sPrefix, IMSession imSession){
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }

    /**
     * Delegates to the root part.
     */
    public void checkMandatory(Validator validator)
    {children.get(0).checkMandatory(validator);}

    public void checkProperties() throws IMException
    {}

    public void checkErrorMessages() throws IMException
    {children.get(0).checkErrorMessages();}

    private boolean m_bShouldStretch = false;

    public void setStretching(boolean bShouldStretch){
        m_bShouldStretch = bShouldStretch;
    }

    public boolean shouldStretch(){
        return m_bShouldStretch;
    }
}
