package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A part of a layout tree: its properties, its children, its line-oriented XML form (one part
 * per line: <code>&lt;tag id="..." name="value"&gt;</code>, the children, <code>&lt;/tag&gt;</code>;
 * or <code>&lt;tag .../&gt;</code> without children) and its HTML in each operating mode.
 * In XMLEDITING a part renders as a box with its properties form and the buttons that move,
 * clone, remove and add parts through editReportXml.jsp.
 */
public abstract class LayoutPart {

	public static final OperatingMode VIEWING = new OperatingMode("VIEWING", null);
	public static final OperatingMode EDITING = new OperatingMode("EDITING", null);
	public static final OperatingMode PRINTFRIENDLY = new OperatingMode("PRINTFRIENDLY", null);
	public static final OperatingMode XMLEDITING = new OperatingMode("XMLEDITING", null);
	/** Signing reports in a batch: rendered as EDITING, with its own styles. */
	public static final OperatingMode BATCHAPPROVING = new OperatingMode("BATCHAPPROVING", EDITING);
	/** Editing from within the viewer: rendered as EDITING, with additional styles. */
	public static final OperatingMode VIEWEREDITING = new OperatingMode("VIEWEREDITING", EDITING);

	/**
	 * The full layout types; a subtype "group_sub" belongs to the group (short type) "group":
	 * "report_print" is the print-friendly form of a report.
	 */
	public static final List<String> LAYOUTTYPES = List.of("report", "report_print", "ctrm", "pacsStudy");

	/** The part classes by their XML tag, in the order the XML editor offers them. */
	private static final Map<String, Class<? extends LayoutPart>> PARTCLASSES = new LinkedHashMap<>();

	static {
		PARTCLASSES.put(AreaGroup.TAG, AreaGroup.class);
		PARTCLASSES.put(Element.TAG, Element.class);
		PARTCLASSES.put(TimeLine.TAG, TimeLine.class);
		PARTCLASSES.put(RadarElement.TAG, RadarElement.class);
	}

	/**
	 * The per-render properties by render ID ("ID2BFocused", "afterPart" and the initial values
	 * of the form inputs); a value may be null.
	 */
	public static final Map<String, Properties> RENDERMAP = Collections.synchronizedMap(new HashMap<>());

	private static final String INDENT = "\t";
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w.-]+)=\"([^\"]*)\"");
	private static final String PROPPARAM = "cProp_";

	private final LayoutPart m_parent;
	private final List<LayoutPart> m_children = new ArrayList<>();
	/** The allowed values by property name: a Set of the values, or "" for any text. */
	private final Map<String, Object> m_validProps;
	protected final Properties m_properties = new Properties();
	/** The message of the last failed check, shown in the XML editor. */
	String m_serror;

	public LayoutPart(LayoutPart parent, Map<String, Object> validProps) {
		m_parent = parent;
		m_validProps = validProps;
	}

	public static void DEBUG(String message) {
		Helper.DEBUG("LayoutPart", message);
	}

	public static String indent(String prefix) {
		return prefix + INDENT;
	}

	public static String unIndent(String prefix) {
		return prefix.endsWith(INDENT) ? prefix.substring(0, prefix.length() - INDENT.length()) : prefix;
	}

	/**
	 * @return the group of a full layout type: "report_short" gives "report"
	 */
	public static String getShortLayoutType(String sFullType) {
		int i = sFullType.indexOf('_');
		return i < 0 ? sFullType : sFullType.substring(0, i);
	}

	/**
	 * Refuses a full layout type that is not one of LAYOUTTYPES, before it names a folder.
	 */
	public static void checkLayoutType(String sFullType) {
		if (!LAYOUTTYPES.contains(sFullType)) throw new IllegalArgumentException("Unknown layout type: " + sFullType);
	}

	/**
	 * @return the next non-empty line, trimmed; null at the end
	 */
	public static String readLine(BufferedReader br) throws IMException {
		try {
			String sLine;
			while ((sLine = br.readLine()) != null && sLine.trim().isEmpty()) {
			}
			return sLine == null ? null : sLine.trim();
		} catch (IOException e) {
			throw new IMException("Cannot read the layout: " + e.getMessage());
		}
	}

	/**
	 * @return a new part of the class that the tag of the line names, under parent
	 */
	public static LayoutPart getPart(String sFirstLine, LayoutPart parent) throws IMException {
		Matcher m = Pattern.compile("<([\\w]+)").matcher(sFirstLine == null ? "" : sFirstLine);
		if (!m.lookingAt()) throw new IMException("Not a layout part: \"" + sFirstLine + "\"");
		return newPart(m.group(1), parent);
	}

	private static LayoutPart newPart(String sTag, LayoutPart parent) throws IMException {
		Class<? extends LayoutPart> c = PARTCLASSES.get(sTag);
		if (c == null) throw new IMException("Unknown layout part: <" + sTag + ">");
		try {
			return c.getConstructor(LayoutPart.class).newInstance(parent);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(Helper.toString(e));
		}
	}

	/**
	 * @return the properties of the render, registered when there are none yet
	 */
	public static Properties getRenderStuff(String sRenderID) {
		synchronized (RENDERMAP) {
			Properties p = RENDERMAP.get(sRenderID);
			if (p == null) RENDERMAP.put(sRenderID, p = new Properties());
			return p;
		}
	}

	// ---- the tree ----

	public String getID() {
		return m_properties.getProperty("id");
	}

	public void setID(String sID) throws IMException {
		if (sID == null || sID.trim().isEmpty() || sID.indexOf('"') >= 0) throw new IMException("Invalid ID: \"" + sID + "\"");
		m_properties.setProperty("id", sID.trim());
	}

	public LayoutPart getParent() {
		return m_parent;
	}

	public LayoutRoot getRoot() {
		return m_parent == null ? null : m_parent.getRoot();
	}

	public List<LayoutPart> getChildren() {
		return m_children;
	}

	public LayoutPart getDescendant(String sID) {
		return getDescendant(sID, null);
	}

	/**
	 * @return this part or the first part below it with the ID, other than exclude; null if none
	 */
	public LayoutPart getDescendant(String sID, LayoutPart exclude) {
		if (this != exclude && sID != null && sID.equals(getID())) return this;
		for (LayoutPart child : getChildren()) {
			LayoutPart found = child.getDescendant(sID, exclude);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * @param bWholeLayout whether to look in the whole layout, else below this part only
	 */
	public boolean isIDinUse(String sID, boolean bWholeLayout) {
		LayoutPart from = bWholeLayout ? getRoot() : this;
		return from.getDescendant(sID) != null;
	}

	private int indexOfChild(String sID) throws IMException {
		List<LayoutPart> children = getChildren();
		for (int i = 0; i < children.size(); ++i) {
			if (sID.equals(children.get(i).getID())) return i;
		}
		throw new IMException("\"" + getID() + "\" has no part \"" + sID + "\"");
	}

	/** Moves the child one place on; the last stays last. */
	public void fwdChild(String sID) throws IMException {
		int i = indexOfChild(sID);
		if (i < getChildren().size() - 1) Collections.swap(getChildren(), i, i + 1);
	}

	/** Moves the child one place back; the first stays first. */
	public void bckChild(String sID) throws IMException {
		int i = indexOfChild(sID);
		if (i > 0) Collections.swap(getChildren(), i, i - 1);
	}

	public void removeChild(String sID) throws IMException {
		getChildren().remove(indexOfChild(sID));
	}

	/**
	 * Adds a new part of the type (its tag) after the child sPrevID (first when empty), with a
	 * free ID and the properties the request gives (cProp_name).
	 */
	public void addChild(String sPrevID, String sChildType, IMRequest req) throws IMException {
		int i = sPrevID == null || sPrevID.isEmpty() ? 0 : indexOfChild(sPrevID) + 1;
		LayoutPart child = newPart(sChildType, this);
		int n = 1;
		while (isIDinUse(sChildType + n, true)) ++n;
		child.setID(sChildType + n);
		getChildren().add(i, child);
		if (req != null) child.setProperties(req);
		child.init();
	}

	/**
	 * @return a copy of this part and its subtree (IDs included) under the new parent
	 */
	public LayoutPart clone(LayoutPart newParent) throws InstantiationException, IllegalAccessException, InvocationTargetException {
		LayoutPart copy;
		try {
			copy = getClass().getConstructor(LayoutPart.class).newInstance(newParent);
		} catch (NoSuchMethodException e) {
			throw new InstantiationException(e.getMessage());
		}
		copy.m_properties.putAll(m_properties);
		for (LayoutPart child : getChildren()) copy.getChildren().add(child.clone(copy));
		try {
			copy.init();
		} catch (IMException e) {
			throw new InvocationTargetException(e);
		}
		return copy;
	}

	// ---- the properties ----

	public String getProperty(String sName) {
		return m_properties.getProperty(sName);
	}

	public String getProperty(String sName, String sDefault) {
		return m_properties.getProperty(sName, sDefault);
	}

	/** @return the part type: normal, editonly or viewonly */
	public String getType() {
		return m_properties.getProperty("parttype", "normal");
	}

	/**
	 * Sets the properties that the request gives as cProp_name (an empty value removes one), and
	 * the one named by cPropName to cPropValue.
	 */
	public void setProperties(IMRequest req) throws IMException {
		for (String sParam : req.stringPropertyNames()) {
			if (sParam.startsWith(PROPPARAM)) setProperty(sParam.substring(PROPPARAM.length()), req.getVal(sParam));
		}
		String sName = req.getVal("cPropName", "").trim();
		if (sName.matches("[\\w.-]+")) setProperty(sName, req.getVal("cPropValue", ""));
		init();
	}

	private void setProperty(String sName, String sValue) throws IMException {
		if ("id".equals(sName)) setID(sValue);
		else if (sValue.isEmpty()) m_properties.remove(sName);
		else m_properties.setProperty(sName, sValue);
	}

	/**
	 * @return the source of the data that this part reads: "[dsn:]table" of the nearest
	 *         "source" property here or above, null if none
	 */
	public SourcePointer getSourcePointer() {
		String sSource = getProperty("source");
		if (sSource == null) return m_parent == null ? null : m_parent.getSourcePointer();
		int i = sSource.indexOf(':');
		return i < 0 ? new SourcePointer(sSource) : new SourcePointer(sSource.substring(0, i), sSource.substring(i + 1));
	}

	/**
	 * @return the aggregates of the parts of this subtree
	 */
	public Set<StrictFieldPointer> getContainedAggregates() {
		Set<StrictFieldPointer> set = new HashSet<>();
		for (LayoutPart child : getChildren()) set.addAll(child.getContainedAggregates());
		return set;
	}

	// ---- checks ----

	/**
	 * Checks the properties and the IDs of the subtree. A duplicate ID is renamed to the first
	 * free "ID (n)", and the error is still thrown; the children are all checked (so all their
	 * duplicates are renamed), and the first error is thrown.
	 */
	public void check() throws IMException {
		checkProperties();
		String sID = getID();
		if (getRoot().getDescendant(sID, this) != null) {
			int i = 0;
			while (isIDinUse(sID + " (" + i + ")", true)) ++i;
			setID(sID + " (" + i + ")");
			throw new IMException("Duplicate ID: \"" + sID + "\"!");
		}
		IMException first = null;
		for (LayoutPart child : getChildren()) {
			try {
				child.check();
			} catch (IMException e) {
				if (first == null) first = e;
			}
		}
		if (first != null) throw first;
	}

	public void checkProperties() throws IMException {
		checkProperties(false);
	}

	/**
	 * Each property must be a valid one (unless others are allowed) with an allowed value.
	 */
	protected void checkProperties(boolean bOthersAllowed) throws IMException {
		for (String sName : m_properties.stringPropertyNames()) {
			Object valid = m_validProps == null ? null : m_validProps.get(sName);
			if (valid == null && !bOthersAllowed) throw new IMException("Unknown property \"" + sName + "\" in \"" + getID() + "\"");
			if (valid instanceof Set && !((Set<?>) valid).contains(getProperty(sName)))
				throw new IMException("Invalid value \"" + getProperty(sName) + "\" of property \"" + sName + "\" in \"" + getID() + "\"");
		}
	}

	protected void checkMandatoryProperty(String sName) throws IMException {
		if (getProperty(sName) == null) throw new IMException("Required property \"" + sName + "\" missing in \"" + getID() + "\"");
	}

	/**
	 * Throws the message of the last failed check in this subtree, if any.
	 */
	public void checkErrorMessages() throws IMException {
		if (m_serror != null) throw new IMException(m_serror);
		for (LayoutPart child : getChildren()) child.checkErrorMessages();
	}

	/**
	 * Tells the validator the mandatory parts of the subtree.
	 */
	public void checkMandatory(Validator validator) {
		for (LayoutPart child : getChildren()) child.checkMandatory(validator);
	}

	public void init() throws IMException {
		for (LayoutPart child : getChildren()) child.init();
	}

	// ---- XML ----

	public String generateXML(String sPrefix) {
		return generateXML(sPrefix, getTag());
	}

	public void parseXML(String sLine, BufferedReader br) throws IMException {
		parseXML(sLine, br, getTag());
	}

	/**
	 * @return the part's line (the ID first, then the other properties by name), its children and
	 *         its closing line
	 */
	public String generateXML(String sPrefix, String sTag) {
		StringBuilder sb = new StringBuilder(sPrefix + "<" + sTag);
		Set<String> names = new TreeSet<>(m_properties.stringPropertyNames());
		names.remove("id");
		if (getID() != null) sb.append(" id=\"" + Helper.htmlEncode(getID()) + "\"");
		for (String sName : names) sb.append(" " + sName + "=\"" + Helper.htmlEncode(getProperty(sName)) + "\"");
		if (getChildren().isEmpty()) return sb.append("/>\n").toString();
		sb.append(">\n");
		for (LayoutPart child : getChildren()) sb.append(child.generateXML(indent(sPrefix)));
		return sb.append(sPrefix + "</" + sTag + ">\n").toString();
	}

	/**
	 * Reads the properties from the line and, unless it ends with "/&gt;", the children from the
	 * following lines up to the closing tag.
	 */
	public void parseXML(String sLine, BufferedReader br, String sTag) throws IMException {
		if (sLine == null || !sLine.matches("<" + sTag + "[\\s/>].*")) throw new IMException("Expected <" + sTag + ">: \"" + sLine + "\"");
		m_properties.clear();
		getChildren().clear();
		Matcher m = ATTRIBUTE.matcher(sLine);
		while (m.find()) {
			m_properties.setProperty(m.group(1), m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&"));
		}
		if (getID() == null) throw new IMException("<" + sTag + "> without id: \"" + sLine + "\"");
		if (sLine.endsWith("/>")) return;
		String sNext;
		while (!("</" + sTag + ">").equals(sNext = readLine(br))) {
			if (sNext == null) throw new IMException("Missing </" + sTag + "> of \"" + getID() + "\"");
			LayoutPart child = getPart(sNext, this);
			try {
				getChildren().add(child);
			} catch (UnsupportedOperationException e) {
				throw new IMException("<" + sTag + "> \"" + getID() + "\" takes no parts");
			}
			child.parseXML(sNext, br);
		}
	}

	// ---- HTML ----

	/**
	 * XMLEDITING shows every part. parttype "editonly" shows only in EDITING, "viewonly" only
	 * outside it.
	 */
	protected boolean isVisible(OperatingMode opMode, LayoutDataSource ds) {
		if (XMLEDITING.equals(opMode)) return true;
		if ("editonly".equals(getType())) return EDITING.equals(opMode);
		if ("viewonly".equals(getType())) return !EDITING.equals(opMode);
		return true;
	}

	/**
	 * In XMLEDITING the part's editor box; otherwise the part's own HTML, or "" when it is not
	 * visible in the mode.
	 */
	public String getHtml(String sPrefix, OperatingMode opMode, LayoutDataSource ds, String sRenderID) {
		if (XMLEDITING.equals(opMode)) return getXmlEditingHtml(sPrefix, ds, sRenderID);
		if (!isVisible(opMode, ds)) return "";
		return getNonXmlEditingHtml(sPrefix, opMode, ds, sRenderID);
	}

	/**
	 * @return the HTML of the children, one after the other
	 */
	public String getNonXmlEditingHtml(String sPrefix, OperatingMode opMode, LayoutDataSource ds, String sRenderID) {
		StringBuilder sb = new StringBuilder();
		for (LayoutPart child : getChildren()) sb.append(child.getHtml(sPrefix, opMode, ds, sRenderID));
		return sb.toString();
	}

	/**
	 * @return the editor box: the tag and ID, the last check's error, the buttons (not for the
	 *         root part), the properties form, the children and, for parts that take children, the
	 *         choice of a part to add
	 */
	protected String getXmlEditingHtml(String sPrefix, LayoutDataSource ds, String sRenderID) {
		IMSession imSession = ds.getSession();
		String sIn = indent(sPrefix);
		String sTag = getTag();
		StringBuilder sb = new StringBuilder(sPrefix + "<div class=\"XmlPart\" id=\"xml_" + Helper.htmlEncode(getID()) + "\">\n");
		sb.append(sIn + "<div class=\"XmlPartHead\"><b>&lt;" + sTag + "&gt;</b> " + Helper.htmlEncode(getID()));
		if (m_serror != null) sb.append(" <span class=\"XmlError\">" + Helper.htmlEncode(m_serror) + "</span>");
		if (!(m_parent instanceof LayoutRoot)) {
			for (String sOp : new String[] { "bck", "fwd", "clone", "remove" }) {
				sb.append(" <a class=\"XmlOp\" href=\"javascript:xmlOp('" + sOp + "', " + Helper.htmlEncode(JSHelper.toJSON(getID())) + ")\">"
						+ sOp + "</a>");
			}
		}
		sb.append("</div>\n");
		sb.append(sIn + "<details><summary>properties</summary>\n" + getPropertiesForm(sIn, imSession) + sIn + "</details>\n");
		for (LayoutPart child : getChildren()) sb.append(child.getHtml(sIn, XMLEDITING, ds, sRenderID));
		if (!(this instanceof ChildlessLayoutPart)) {
			String sLast = getChildren().isEmpty() ? "" : getChildren().get(getChildren().size() - 1).getID();
			String sSelect = "add_" + Helper.htmlEncode(getID());
			sb.append(sIn + "<div class=\"XmlAdd\"><select id=\"" + sSelect + "\">");
			for (String sType : PARTCLASSES.keySet()) sb.append("<option>" + sType + "</option>");
			sb.append("</select> <a class=\"XmlOp\" href=\"javascript:xmlAdd(" + Helper.htmlEncode(JSHelper.toJSON(getID())) + ", "
					+ Helper.htmlEncode(JSHelper.toJSON(sLast)) + ", '" + sSelect + "')\">add</a></div>\n");
		}
		return sb.append(sPrefix + "</div>\n").toString();
	}

	/**
	 * @return the tag of the part in the layout XML
	 */
	protected String getTag() {
		for (Map.Entry<String, Class<? extends LayoutPart>> e : PARTCLASSES.entrySet()) {
			if (e.getValue() == getClass()) return e.getKey();
		}
		return getClass().getSimpleName();
	}

	/**
	 * @return a hidden input cFileName with the short name of the layout's XML file
	 */
	protected String getCFileNameLine(IMSession imSession, String sIndent) {
		String sName = getRoot().getShortXmlFileName();
		if (sName == null) sName = imSession.imRequest.getVal("cFileName", "");
		return sIndent + "<input type=hidden name=\"cFileName\" value=\"" + Helper.htmlEncode(sName) + "\">\n";
	}

	public abstract String getPropertiesForm(String sPrefix, IMSession imSession);

	/**
	 * @return the form that posts the part's properties (cOp=props) to editReportXml.jsp: a choice
	 *         for each property with a set of values, a text input for the others, the extra
	 *         properties with their values and, with extras, an input pair for a new one
	 */
	public String getPropertiesForm(String sPrefix, IMSession imSession, Map<String, Object> validProps, List<String> order,
			Map<String, String> extraProps) {
		String sIn = indent(sPrefix);
		StringBuilder sb = new StringBuilder(sPrefix + "<form method=post class=\"XmlProps\" action=\"editReportXml.jsp\">\n");
		sb.append(sIn + "<input type=hidden name=\"cOp\" value=\"props\">\n");
		sb.append(sIn + "<input type=hidden name=\"cLayoutType\" value=\"" + Helper.htmlEncode(getRoot().getFullLayoutType()) + "\">\n");
		sb.append(getCFileNameLine(imSession, sIn));
		sb.append(sIn + "<input type=hidden name=\"cID\" value=\"" + Helper.htmlEncode(getID()) + "\">\n");
		Map<String, Object> fields = new LinkedHashMap<>();
		for (String sName : order) fields.put(sName, validProps.get(sName));
		if (extraProps != null) fields.putAll(extraProps);
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			String sName = e.getKey();
			String sValue = Helper.htmlEncode(getProperty(sName, ""));
			sb.append(sIn + "<label>" + sName + " ");
			if (e.getValue() instanceof Set) {
				sb.append("<select name=\"" + PROPPARAM + sName + "\"><option></option>");
				for (Object o : new TreeSet<>((Set<?>) e.getValue())) {
					sb.append("<option" + (o.equals(getProperty(sName)) ? " selected" : "") + ">" + Helper.htmlEncode(o.toString()) + "</option>");
				}
				sb.append("</select>");
			} else {
				sb.append("<input name=\"" + PROPPARAM + sName + "\" value=\"" + sValue + "\" size=12>");
			}
			sb.append("</label>\n");
		}
		if (extraProps != null) sb.append(sIn + "<input name=\"cPropName\" size=8 placeholder=\"property\"><input name=\"cPropValue\" size=8 placeholder=\"value\">\n");
		sb.append(sIn + "<input type=submit value=\"Set\">\n");
		return sb.append(sPrefix + "</form>\n").toString();
	}
}
