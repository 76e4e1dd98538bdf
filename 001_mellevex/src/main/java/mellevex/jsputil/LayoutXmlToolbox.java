package mellevex.jsputil;

import com.sun.tools.javac.Main;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.validator.Validator;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Tool box to manage layout XMLs
 * </p>
 */
public class LayoutXmlToolbox {

    /**
     * Selector value for the "builtin defaults" choice
     */
    public static final String BUILTIN = "@builtin@";

    /**
     * Message key to retrieve the "builtin defaults" label
     */
    public static final String BUILTINLABEL = "JSPUTIL_LAYOUTXMLTOOLBOX_BUILTIN_DEFAULT";

    /**
     * Selector value for the "System defaults" choice
     */
    public static final String SYSTEM = "@system@";

    /**
     * Message key to retrieve the "System defaults" label
     */
    public static final String SYSTEMLABEL = "JSPUTIL_LAYOUTXMLTOOLBOX_SYSTEM_DEFAULT";

    /**
     * Selector value for the "Group defaults" choice
     */
    public static final String GROUP = "@group@";

    /**
     * Message key to retrieve the "Group defaults" label
     */
    public static final String GROUPLABEL = "JSPUTIL_LAYOUTXMLTOOLBOX_GROUP_DEFAULT";

    /**
     * Set of layout groups (short layout types) that allow to copy settings to all layouts
     * of the same group
     */
    static final Set<String> COPYABLELAYOUTGROUPS = new HashSet<String>();

    /**
     * Map layout group (short layout type) to set if layout subtypes
     */
    static final Map<String,Set<String>> LAYOUTSUBTYPESMAP = new HashMap<String,Set<String>>();

    /** Setting types accepted by getXmlName / setXmlName */
    public static final String USERSETTING = "User";
    public static final String GROUPSETTING = "Group";
    public static final String SYSTEMSETTING = "System";

    /*
     * Compute COPYABLELAYOUTGROUPS and LAYOUTSUBTYPESMAP
     */
    static {
        // for the time being, we only copy reports
        COPYABLELAYOUTGROUPS.add(LayoutPart.getShortLayoutType("report"));
        // compute map layout group to set of layout subtypes for "copyable groups"
        for (String shortType: COPYABLELAYOUTGROUPS) {
            Set set = new HashSet<String>();
            for (String layoutType: LayoutPart.LAYOUTTYPES) {
                if (shortType.equals(LayoutPart.getShortLayoutType(layoutType))) {
                    set.add(layoutType);
                }
            }
            LAYOUTSUBTYPESMAP.put(shortType, set);
        }
    }

    /**
     * Check for any requests to manage layout XMLs; if any, do the respective operation.
     *
     * @return - true if the request was handled and a redirect was sent
     *         - false if there was no such request or no redirect was sent
     */
    public static boolean checkAndDoOper(IMSession session) throws IOException, IMException {

        String layoutType = session.imRequest.getVal("cLayoutType", "report");

        MultipartRequest mpRequest = session.getMpRequest();

        // Check whether this is for a special user or group
        String userName  = mpRequest.getParameter("cUser");
        String groupName = mpRequest.getParameter("cGroup");

        boolean useUser = true;
        if (null==userName || userName.equals("")) {
            userName = session.regID;
            useUser = false;
        }

        boolean useGroup = true;
        if (null==groupName || groupName.equals("")) useGroup = false;

        String op = mpRequest.getParameter("op");
        if (op == null) op = mpRequest.getParameter("c_op");
        if (op == null) {
            // no op means "merely visit this page" and not a real operation
            checkAndDoValidatorOper(session);
            return false;
        }

        if ("default".equals(op)) {
            String xmlName = session.request.getParameter("cFileName");
            if(xmlName!=null && xmlName.length()==0)
                throw new IMException("Missing parameter: cFileName!");

            if (useUser) {
                LayoutCache.setUserLayoutXmlName(layoutType, userName, xmlName);
            } else if (useGroup) {
                LayoutCache.setUserLayoutXmlName(layoutType, "#" + groupName, xmlName);
            } else {
                LayoutCache.setUserLayoutXmlName(layoutType, "@system", xmlName);
            }

        } else if ("upload".equals(op)) {
            String uploadFromName = mpRequest.getParameter("New");
            String uploadToName = mpRequest.getParameter("cFileName");

            if (uploadFromName != null) {
                // upload XML request came with a file
                File uploadFromFile = new File(uploadFromName);
                if (!uploadFromFile.exists() || uploadFromFile.length()==0) {
                    throw new IMGeneralException("Missing parameter: No valid file selected!",
                            "imadmin/dicomsrv.jsp", "Upload failed", "/imadmin/reportXML.jsp");
                }

                // parse the file for good juju
                try {
                    LayoutRoot readLayoutRoot = LayoutRoot.parseFile(uploadFromFile.getAbsolutePath(), layoutType);
                    // check the layout
                    readLayoutRoot.check();
                    readLayoutRoot.checkErrorMessages();
                    // check the type
                    String expectedType = LayoutPart.getShortLayoutType(layoutType);
                    String readType     = readLayoutRoot.getLayoutType();
                    if (!expectedType.equals(readType))
                        throw new IMException("The XML file seems to be a " +
                            readLayoutRoot.getLayoutType() +
                            " layout.");

                } catch (IMException imx) {
                    throw new IMGeneralException("The XML file seems to contain error(s): " +
                            imx.getMessage(), "imadmin/dicomsrv.jsp",
                            "Upload failed", "/imadmin/reportXML.jsp");
                } catch (Exception ex) {
                    throw new IMGeneralException("The file doesn't look like a valid Layout XML file!",
                            "imadmin/dicomsrv.jsp", "Upload failed", "/imadmin/reportXML.jsp");
                }

                // looks like a decent file
                if(uploadToName == null) {
                    throw new IMException("Missing parameter: cFileName!");
                }

                // normalize uploadToName: get rid of slashes
                int slashPos = Math.max(uploadToName.lastIndexOf('/'), uploadToName.lastIndexOf('\\'));
                if (slashPos > -1) {
                    uploadToName = uploadToName.substring(slashPos+1);
                }

                // ensure proper extension on uploadToName
                if (!uploadToName.endsWith(".xml"))  {
                    uploadToName = uploadToName + ".xml";
                }

                // remember source and target paths
                String uploadFromFileName =
                        uploadFromFile.getAbsolutePath();
                String uploadToFileName   =
                       new File(LayoutCache.getXmlFileName(layoutType, uploadToName)).getAbsolutePath();

                // move the file into place
                if (!Helper.renameTo(uploadFromFile, new File(LayoutCache.getXmlFileName(layoutType, uploadToName)))) {
                    throw new IMGeneralException("Cannot store the layout file " + uploadToName,
                            "imadmin/dicomsrv.jsp", "Upload failed", "/imadmin/reportXML.jsp");
                }

                // proliferate
                DotcomToolbox.proliferateFile(uploadFromFileName);
                DotcomToolbox.proliferateFile(uploadToFileName);

            }

        } else if ("uploadImage".equals(op)) {
            String uploadFromName = mpRequest.getParameter("New");
            String imageName = mpRequest.getParameter("cImageName");

            if (uploadFromName != null) {

                // normalize imageName: get rid of slashes
                int slashPos = Math.max(imageName.lastIndexOf('/'), imageName.lastIndexOf('\\'));
                if (slashPos > -1) {
                    imageName = imageName.substring(slashPos+1);
                }

                try {
                    AttachmentManager.createAdmin(imageName, uploadFromName, true, false, null);
                } catch (IMException imx) {
                    throw new IMGeneralException(imx.getMessage(), "imadmin/dicomsrv.jsp", "Upload failed", "/imadmin/reportXML.jsp");
                }
            }

        } else if ("delImage".equals(op)) {
            String imageName = mpRequest.getParameter("cImageName");
            try {
                AttachmentManager.deleteAdmin(imageName);
            } catch (IMException imx) {
                throw new IMGeneralException(imx.getMessage(), "imadmin/dicomsrv.jsp", "Delete failed", "/imadmin/reportXML.jsp");
            }

        } else {
            throw new IMException("Unknown operation: " + op + " ... " + Helper.session2String(session));
        }

        // redirect
        // First let's get the referer string
        String refererStr = session.request.getHeader("Referer");

        if (null==refererStr) {
            refererStr = "javascript:self.history.back();";
        }

        if (!session.isNetscape()) {

            // create substring to refer to selected user or group, if any
            String targetUserStr = "";
            if (useUser) {
                targetUserStr = "&cUser=" + userName;
            } else if (useGroup) {
                targetUserStr = "&cGroup=" + groupName;
            }
            // redirect now
            session.response.sendRedirect("reportXML.jsp?cLayoutType=" + layoutType + targetUserStr);

            return true;

        } else { // it's Netscape: no redirect, only an HTML comment

            session.out.println("<!--Netscape 4.79 sux " + session.userAgent + "-->");

        } // end if else

        return false;
    } // end method

    // check for "validator operations" only and do them
    private static void checkAndDoValidatorOper(IMSession session) throws IMException, IOException {
        String layoutType = session.imRequest.getVal("cLayoutType", "report");

        MultipartRequest mpRequest = session.getMpRequest();

        String op = mpRequest.getParameter("validatorOp");
        if (op == null) op = mpRequest.getParameter("validatorOp2");
        if (op == null) return;

        String validatorName = mpRequest.getParameter("cValidatorName");

        if ("delete".equals(op)) {

            // delete whatever source and class file we find
            File file;
            file = new File(Validator.getValidatorSourceFileName(layoutType, validatorName));
            if (file.exists()) {
                file.delete();
            }
            file = new File(Validator.getValidatorClassFileName(layoutType, validatorName));
            if (file.exists()) {
                file.delete();
            }

        } else if ("upload".equals(op)) {

            String uploadFromName = mpRequest.getParameter("New");
            if (uploadFromName != null) {
                // we have a non-null "uploadFromName" and this is an honest uploadValidator request
                File srcFile = new File(uploadFromName);

                // normalize validatorName: get rid of slashes
                int slashPos = Math.max(validatorName.lastIndexOf('/'), validatorName.lastIndexOf('\\'));
                if (slashPos > -1) {
                    validatorName = validatorName.substring(slashPos+1);
                }

                // move source file into place
                if (!Helper.renameTo(srcFile, new File(Validator.getValidatorSourceFileName(layoutType, validatorName)))) {
                    throw new IMGeneralException("Cannot store the validator " + validatorName,
                            "imadmin/dicomsrv.jsp", "Upload failed", "/imadmin/reportXML.jsp?cLayoutType=" + layoutType);
                }

                // compile it
                StringWriter compilerMessages = new StringWriter();
                int compileResult = Main.compile(new String[] {
                    "-classpath",
                    IMEnvBase.getEnv("CLASSPATH") + ":" + IMEnvBase.getEnv("VAR") + "/Validators",
                    "-d", Validator.getBaseValidatorDir(layoutType),
                    Validator.getValidatorSourceFileName(layoutType, validatorName)
                }, new PrintWriter(compilerMessages));

                if (compileResult != 0) {
                    throw new IMGeneralException("The compile command failed:" +
                        "<br>errorcode=" + compileResult + "<br>Message:" +
                        "<br><pre>" + compilerMessages + "</pre>",
                        "imadmin/dicomsrv.jsp",
                        "Compilation error",
                        "/imadmin/reportXML.jsp?cLayoutType=" + layoutType);
                }
            }

        } else if ("default".equals(op)) {

            String valUser  = session.request.getParameter("cValUser");
            if ("@default@".equals(validatorName)) {
                Validator.clearUserValidatorName(layoutType, valUser);
            } else {
                if(null!=validatorName && validatorName.length()==0)
                    throw new IMException("Missing parameter: cValidatorName");

                Validator.setUserValidatorName(layoutType, valUser, validatorName);
            }

        }

        return;
    } // end method

    /**
     * Retrieve </TD>...etc ... </FORM> code implementing the functionality to upload an XML file
     */
    public static String getUploadFormTD(IMSession session, String layoutType, String indent) {

        StringBuffer buf = new StringBuffer();

        buf.append(indent + "<FORM name=\"uploadForm\" "+
            "ENCTYPE=MULTIPART/FORM-DATA METHOD=POST>\n");
        indent = indent(indent);
        buf.append(indent+"<td valign=center>\n");
            indent = indent(indent);
            buf.append(indent+"<INPUT TYPE=\"FILE\" NAME=\"New\" onChange=\"cFileName.value = this.value;\">\n");
            buf.append(indent+"<input type=hidden name=\"cFileName\" value=\"" + "uploaded.xml" + "\">\n");
            buf.append(indent+"<input type=hidden name=\"cLayoutType\" value=\"" + layoutType + "\">&nbsp;\n");
            buf.append(indent+"<input type=hidden name=\"op\" value=\"upload\">&nbsp;\n");
            indent = unIndent(indent);
        buf.append(indent+"</td>\n");
        buf.append(indent+"<td valign=center>\n");
            indent = indent(indent);
            buf.append(indent+"<a href=\"javascript:doUpload()\">"+
                               JSHelper.getJsLocalizedButton("BUTTON_UPLOAD", "BUTTON_NULL", false)+"</a>\n");
            indent = unIndent(indent);
        buf.append(indent+"</td>\n");
        indent = unIndent(indent);
        buf.append(indent+"</form>\n");

        return buf.toString();
    } // end method

    public static String getUploadImageFormTD(IMSession session, String layoutType, String indent) {

        StringBuffer buf = new StringBuffer();

        buf.append(indent + "<FORM name=\"uploadImageForm\" "+
            "ENCTYPE=MULTIPART/FORM-DATA METHOD=POST>\n");
        indent = indent(indent);
        buf.append(indent+"<td valign=center nowrap>\n");
            indent = indent(indent);
            buf.append(indent+"<table cellpadding=0 cellspacing=0>\n");
            indent = indent(indent);
                buf.append(indent+"<tr>\n");
                indent = indent(indent);
                    buf.append(indent+"<td valign=center nowrap>\n");
                    indent = indent(indent);
                    buf.append(indent+"<INPUT TYPE=\"FILE\" NAME=\"New\">\n");
                    buf.append(indent+"<input type=hidden name=\"cImageName\" value=\"" + "uploaded.xyz" + "\">\n");
                    buf.append(indent+"<input type=hidden name=\"cLayoutType\" value=\"" + layoutType + "\">&nbsp;\n");
                    buf.append(indent+"<input type=hidden name=\"op\" value=\"uploadImage\">&nbsp;\n");
                    indent = unIndent(indent);
                    buf.append(indent+"</td>\n");
                    buf.append(indent+"<td valign=center nowrap>\n");
                    indent = indent(indent);
                    buf.append(indent+"<a href=\"javascript:doUploadImage()\">"+
                                       JSHelper.getJsLocalizedButton("BUTTON_UPLOAD", "BUTTON_NULL", false)+"</a>\n");
                    indent = unIndent(indent);
                    buf.append(indent+"</td>\n");
                indent = unIndent(indent);
                buf.append(indent+"</tr>\n");
            indent = unIndent(indent);
            buf.append(indent+"</table>\n");
        indent = unIndent(indent);
        buf.append(indent+"</td>\n");
        indent = unIndent(indent);
        buf.append(indent+"</form>\n");

        return buf.toString();
    } // end method

    public static String getUploadValidatorFormTD(IMSession session, String layoutType, String indent) {

        StringBuffer buf = new StringBuffer();

        buf.append(indent + "<FORM name=\"uploadValidatorForm\" "+
            "ENCTYPE=MULTIPART/FORM-DATA METHOD=POST>\n");
        indent = indent(indent);
        buf.append(indent+"<td valign=center nowrap>\n");
            indent = indent(indent);
            buf.append(indent+"<table cellpadding=0 cellspacing=0>\n");
            indent = indent(indent);
                buf.append(indent+"<tr>\n");
                indent = indent(indent);
                    buf.append(indent+"<td valign=center nowrap>\n");
                    indent = indent(indent);
                    buf.append(indent+"<INPUT TYPE=\"FILE\" NAME=\"New\">\n");
                    buf.append(indent+"<input type=hidden name=\"cValidatorName\" value=\"" + "uploaded.java" + "\">\n");
                    buf.append(indent+"<input type=hidden name=\"cLayoutType\" value=\"" + layoutType + "\">&nbsp;\n");
                    buf.append(indent+"<input type=hidden name=\"validatorOp2\" value=\"upload\">&nbsp;\n");
                    indent = unIndent(indent);
                    buf.append(indent+"</td>\n");
                    buf.append(indent+"<td valign=center nowrap>\n");
                    indent = indent(indent);
                    buf.append(indent+"<a href=\"javascript:doUploadValidator()\">"+
                                       JSHelper.getJsLocalizedButton("BUTTON_UPLOAD", "BUTTON_NULL", false)+"</a>\n");
                    indent = unIndent(indent);
                    buf.append(indent+"</td>\n");
                indent = unIndent(indent);
                buf.append(indent+"</tr>\n");
            indent = unIndent(indent);
            buf.append(indent+"</table>\n");
        indent = unIndent(indent);
        buf.append(indent+"</td>\n");
        indent = unIndent(indent);
        buf.append(indent+"</form>\n");

        return buf.toString();
    } // end method

    // getSystemXmlComboBox convenience method
    public static String getSystemXmlComboBox(IMSession session, String layoutType, String indent,
    boolean onChangeRefresh, String preselect) {
        return getXmlComboBox(session, layoutType, indent, onChangeRefresh, preselect,
                new String[][] {{BUILTIN,LocalizedMessage.getSimpleMessage(BUILTINLABEL)}});
    } // end method

    // getGroupXmlComboBox convenience method
    public static String getGroupXmlComboBox(IMSession session, String layoutType, String indent,
    boolean onChangeRefresh, String preselect) {
        return getXmlComboBox(session, layoutType, indent, onChangeRefresh, preselect,
            new String[][] {{SYSTEM,LocalizedMessage.getSimpleMessage(SYSTEMLABEL)},
            {BUILTIN,LocalizedMessage.getSimpleMessage(BUILTINLABEL)}});
    } // end method

    // getUserXmlComboBox convenience method
    public static String getUserXmlComboBox(IMSession session, String layoutType, String indent,
    boolean onChangeRefresh, String preselect) {
        return getXmlComboBox(session, layoutType, indent, onChangeRefresh, preselect,
            new String[][] { // start array initialization
                    {GROUP,   LocalizedMessage.getSimpleMessage(GROUPLABEL)},
                    {SYSTEM,  LocalizedMessage.getSimpleMessage(SYSTEMLABEL)},
                    {BUILTIN, LocalizedMessage.getSimpleMessage(BUILTINLABEL)}
            }); // end array init, end method call
    } // end method

    /** Implementation of get*XmlComboBox methods */
    private static String getXmlComboBox(IMSession session, String layoutType, String indent,
    boolean onChangeRefresh, String preselect, String[][] specialChoices) {
        if (preselect==null || "".equals(preselect)) preselect=specialChoices[0][0];

        boolean noneFound = true;
        StringBuffer buf = new StringBuffer();

        // get list of XML files
        String dirName = LayoutCache.getXmlDir(layoutType);
        FilterNames filter = new FilterNames(".xml", 2);
        File[] fileArray = (new File(dirName)).listFiles(filter);
        Arrays.sort(fileArray, // sort by base name
            new Comparator() {
                public int compare(Object xx, Object yy) {
                    String xs = ((File) xx).getName();
                    String ys = ((File) yy).getName();
                    return xs.compareTo(ys);
                }
            }
        );

        String onChangeString = "";
        if (onChangeRefresh) onChangeString = " onChange=\"doRefresh()\"";
        buf.append(indent+"<select name=\"cFileName\""+onChangeString+">\n");
        indent=indent(indent);

        if(specialChoices!=null) {
            for(int i=0; i<specialChoices.length; i++) {
                try {
                    String setting=specialChoices[i][0];
                    String settingLabel=specialChoices[i][1];
                    String selected="";
                    if (setting.equals(preselect)) {
                        selected=" selected";
                    }
                    buf.append(indent+"<option value=\""+setting+"\""+selected+">"+settingLabel+"\n");
                } catch (Throwable ignore) {
                    buf.append("<!--\n"+Helper.toString(ignore)+"\n-->");
                } // end catch
            } // end loop over special choices
        } // end all special choices

        // Print the XML file choices
        buf.append("<optgroup>\n");

        for (int i=0; i<fileArray.length; i++) {
            String fileName = fileArray[i].getName();
            String selected="";
            if (fileName.equals(preselect)) {
                selected=" selected";
            }
            buf.append(indent+"<option value=\""+fileName+"\""+selected+">"+fileName+"\n");
            noneFound = false;
        } // end file loop
        buf.append("</optgroup>\n");
        indent=unIndent(indent);
        buf.append(indent+"</select>\n");

        if (!onChangeRefresh && noneFound) return null;

        return buf.toString();
    } // end method

    public static String getLatestFile(String dirName, String suffix) {
        // Look for most recent file
        FilterNames filter = new FilterNames(suffix, 2);

        File[] fileArray = (new File(dirName)).listFiles(filter);
        // no files - nothing to return
        if (fileArray.length==0) return null;

        // this is the date of the latest file
        long latest = fileArray[0].lastModified();
        String latestFileName = fileArray[0].getName();
        for (int i=1; i<fileArray.length; i++) {
            // a new winner!
            if (fileArray[i].lastModified() > latest) {
                latest = fileArray[i].lastModified();
                latestFileName = fileArray[i].getName();
            }
        }

        return latestFileName;
    } // end method
    public static String getLatestXml(IMSession session, String layoutType) {
        String dirName = LayoutCache.getXmlDir(layoutType);

        return getLatestFile(dirName, ".xml");
    } // end method

    /** @return List<String> containing the file names from dir with endsWith(suf) */
    public static List<String> listFileNames(String dir, String suf) {
        FilterNames filter = new FilterNames(suf, 2);
        // just in case ...
        (new File(dir)).mkdirs();
        return Arrays.asList((new File(dir)).list(filter));
    } // end method

    public static String getImageComboBox(IMSession session, String indent) {

        boolean noneFound = true;
        StringBuffer buf = new StringBuffer("");

        String[] adminNames = AttachmentManager.getAdminNames();
        Helper.sortCaseInSensitive(adminNames);
        buf.append(indent+"<select name=\"cImageName\">\n");
        indent = indent(indent);
        for (int i=0; i<adminNames.length; i++) {
            buf.append(indent+"<option value=\""+adminNames[i]+"\" selected>"+adminNames[i]+"\n");
            noneFound = false;
        } // end file loop
        indent=unIndent(indent);
        buf.append(indent+"</select>\n");

        if (!noneFound) return buf.toString();

        return null;
    } // end method

    public static String getValidatorComboBox(IMSession session, String layoutType, String indent) {

        StringBuffer buf = new StringBuffer();

        // get list of source and class files
        String dirName = Validator.getValidatorDir(layoutType);
        List listOfSources   = listFileNames(dirName, ".java" );
        List listOfClassFiles = listFileNames(dirName, ".class");

        // For each source, see whether compiled
        List listOfCompiledSources    = new ArrayList();
        List listOfNotCompiledSources = new ArrayList();
        for(int i=0; i<listOfSources.size(); i++) {
            String source = (String) listOfSources.get(i);
            if (listOfClassFiles.contains(
                    source.substring(0,source.length()-5)+".class")) {
                listOfCompiledSources.add(source);
            } else {
                listOfNotCompiledSources.add(source);
            }
        }

        // Check which default validator files exist
        boolean isSystemDefault = (new File(Validator.getDefaultValidatorFileName(layoutType,false))).exists();
        boolean isBuiltinDefault = false;
        if (!isSystemDefault) {
            isBuiltinDefault = (new File(Validator.getDefaultValidatorFileName(layoutType,true))).exists();
        } // end if no system default, see if there's a builtin default

        String latestFileName = getLatestFile(dirName, ".java");

        buf.append(indent+"<select name=\"cValidatorName\">\n");
        buf.append("<optgroup label=\""+
            LocalizedMessage.getSimpleMessage("JSPUTIL_LAYOUTXMLTOOLBOX_COMPILED_VALIDATORS")+"\">");
        indent=indent(indent);

        // Print the compiled sources
        if (isSystemDefault) {
            String selected="";
            if ("@default@".equals(latestFileName)) selected=" selected";
            buf.append(indent+"<option value=\""+"@default@"+"\""+selected+">"+
                LocalizedMessage.getSimpleMessage("JSPUTIL_LAYOUTXMLTOOLBOX_SYSTEM_BUILT_DEFAULT")+"\n");
        } // end if default

        for(int i=0; i<listOfCompiledSources.size(); i++) {
            String source=(String)listOfCompiledSources.get(i);
            String selected = "";
            if (source.equals(latestFileName)) {
                selected=" selected";
            }
            buf.append(indent+"<option value=\""+source+"\""+selected+">"+source+"\n");
        } // end file loop

        indent=unIndent(indent);
        buf.append("</optgroup>");

        // Print the uncompiled sources in their own group
        buf.append("<optgroup label=\""+
            LocalizedMessage.getSimpleMessage("JSPUTIL_LAYOUTXMLTOOLBOX_NON_COMPILED_VALIDATORS")+"\">");
        indent=indent(indent);

        if (isBuiltinDefault) {
            String selected="";
            if ("@default@".equals(latestFileName)) selected=" selected";
            buf.append(indent+"<option value=\""+"@default@"+"\""+selected+">"+
                LocalizedMessage.getSimpleMessage("JSPUTIL_LAYOUTXMLTOOLBOX_SYSTEM_BUILT_DEFAULT")+"\n");
        } // end if default

        for(int i=0; i<listOfNotCompiledSources.size(); i++) {
            String source = (String) listOfNotCompiledSources.get(i);
            String selected = "";
            if (source.equals(latestFileName)) {
                selected=" selected";
            }
            buf.append(indent+"<option value=\""+source+"\""+selected+">"+
                source+"\n");
        } // end file loop

        indent=unIndent(indent);
        buf.append("</optgroup>");

        indent=unIndent(indent);
        buf.append(indent+"</select>\n");

        return buf.toString();
    } // end method

    public static String getValidatorSelectorComboBox(IMSession session, String layoutType, String indent, boolean isForUser) {

        StringBuffer buf = new StringBuffer();

        // Find validators
        String dirName = Validator.getValidatorDir(layoutType);
        List listOfClassFiles = listFileNames(dirName, ".class" );
        List listOfValidators = new ArrayList();
        for (int i=0; i<listOfClassFiles.size(); i++) {
            String source = (String) listOfClassFiles.get(i);
            source = source.substring(0,source.length()-6);
            listOfValidators.add(source);
        }

        // Current validator of the session user, or the system setting
        String currentValidator = Validator.getUserValidatorName(layoutType, isForUser?session.regID:"@system");
        if (null==currentValidator || currentValidator.length()==0) currentValidator="@default@";

        buf.append(indent+"<select name=\"cValidatorName\">\n");
        indent = indent(indent);
        String selected="";
        if ("@default@".equals(currentValidator)) selected=" selected";
        buf.append(indent+"<option value=\""+"@default@"+"\""+selected+">"+
            (isForUser?
                LocalizedMessage.getSimpleMessage("JSPUTIL_LAYOUTXMLTOOLBOX_SYSTEM_DEFAULT"):
                LocalizedMessage.getSimpleMessage("JSPUTIL_LAYOUTXMLTOOLBOX_BUILTIN_DEFAULT"))
                +"\n"
            );

        for(int i=0; i<listOfValidators.size(); i++) {
            String source=(String)listOfValidators.get(i);
            selected = "";
            if (source.equals(currentValidator)) selected=" selected";
            buf.append(indent+"<option value=\""+source+"\""+selected+">"+source+"\n");
        } // end file loop

        indent=unIndent(indent);
        buf.append(indent+"</select>\n");

        return buf.toString();
    } // end method

    // Indent and unindent, convenience methods
    public static String indent(String indent) {return LayoutPart.indent(indent);}

    public static String unIndent(String indent) {return LayoutPart.unIndent(indent);}

    /**
     * Get the name of the XML file of a layout for a setting.
     * <code>settingType</code> must be one of USERSETTING, GROUPSETTING, SYSTEMSETTING,
     * <code>settingName</code> is the corresponding selector name (e.g. regID).
     */
    public static String getXmlName(String layoutType, String settingType, String settingName) {
        if (USERSETTING.equals(settingType)) {
            return LayoutCache.getUserLayoutXmlName(layoutType, settingName, GROUP);
        } else if (GROUPSETTING.equals(settingType)) {
            return LayoutCache.getUserLayoutXmlName(layoutType, "#"+settingName, SYSTEM);
        } else if (SYSTEMSETTING.equals(settingType)) {
            return LayoutCache.getUserLayoutXmlName(layoutType, "@system", BUILTIN);
        } else {
            throw new RuntimeException("Invalid settingType: "+settingType);
        } // end if else
    } // end method

    /**
     * Set the name of the XML file of a layout for a setting.
     */
    public static void setXmlName(String layoutType, String settingType, String settingName, String xmlName) {
        if (USERSETTING.equals(settingType)) {
            LayoutCache.setUserLayoutXmlName(layoutType, settingName, xmlName);
        } else if (GROUPSETTING.equals(settingType)) {
            LayoutCache.setUserLayoutXmlName(layoutType, "#"+settingName, xmlName);
        } else if (SYSTEMSETTING.equals(settingType)) {
            LayoutCache.setUserLayoutXmlName(layoutType, "@system", xmlName);
        } else {
            throw new RuntimeException("Invalid settingType: "+settingType);
        } // end if else
    } // end method

    /**
     * Create a TD content with a copy button if the current setting differs from the setting
     * of a related layoutType of the same group, such that the current setting can be copied there.
     * Layout types outside the copyable groups get no button.
     */
    public static String getCopySettingTD(String layoutType, String settingType, String settingName) {
        String layoutGroup = LayoutPart.getShortLayoutType(layoutType);

        // Is the layoutType in question part of a "copyable" group?
        // if not return an empty TD
        if (!COPYABLELAYOUTGROUPS.contains(layoutGroup)) return "&nbsp;";

        // Get current XML name and check the corresponding names for layoutTypes in the same group
        String currentXmlName = getXmlName(layoutType, settingType, settingName);
        Set currentLayoutGroup = new HashSet();
        currentLayoutGroup.addAll(LAYOUTSUBTYPESMAP.get(layoutGroup));
        currentLayoutGroup.remove(layoutType);
        Iterator iterator = currentLayoutGroup.iterator();
        while (iterator.hasNext()) {
            String xmlName = getXmlName((String) iterator.next(), settingType, settingName);
            // not the same exactly? Offer the copy
            if (!currentXmlName.equals(xmlName)) {
                return "<a href=\"reportXML.jsp?cCopySetting="+settingType+
                        (SYSTEMSETTING.equals(settingType)?
                            "":
                            "&c"+settingType+"="+Helper.URLEncode(settingName))+
                        "&cLayoutType="+layoutType+
                    "\">"+
                    JSHelper.getJsImage(null, "/art/b/copyButton", "Apply this setting to other related layoutTypes")+
                    "</a><!--"+currentXmlName+"<>"+xmlName+"-->";
            } // end if names differ
        } // end loop over all names from the same group

        return "&nbsp;";
    } // end method

    /** Evaluate ImRequest for copy setting request & act upon it. */
    public static void handleCopySettings(IMSession session) {

        String copySetting = session.imRequest.getVal("cCopySetting");
        if (copySetting == null || copySetting.length()==0) return;

        String layoutType = session.imRequest.getVal("cLayoutType");
        String layoutGroup = LayoutPart.getShortLayoutType(layoutType);
        String selector = session.imRequest.getVal("c"+copySetting);

        String currentXmlName = getXmlName(layoutType, copySetting, selector);

        Set allLayoutType = LAYOUTSUBTYPESMAP.get(layoutGroup);
        Iterator iterator = allLayoutType.iterator();
        while (iterator.hasNext()) {
            String otherLayoutType = (String) iterator.next();
            String otherXmlName = getXmlName(otherLayoutType, copySetting, selector);
            if (!currentXmlName.equals(otherXmlName)) {
                setXmlName(otherLayoutType, copySetting, selector, currentXmlName);
            } // end if name needs to be changed
        } // end loop over layout group types

        return;

    } // end method

} // end class LayoutXmlToolbox
