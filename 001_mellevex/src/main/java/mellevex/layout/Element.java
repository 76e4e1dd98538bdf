package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.ContainerDataSource;
import mellevex.layout.datasource.DummyLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A labelled value: a field of the data source ("field" of the "source" here or above), which
 * is an input in EDITING where the data source lets it be edited; the value of an expression
 * ("expression", over a container data source); an aggregate ("aggregate" function over the
 * values of the part "of"); or the HTML of a macro ("macro", the class under
 * mellevex.layout.macro; the other properties are the macro's). On a blank form a field is a line
 * of "underlineLength" underscores.
 */
public class Element extends ChildlessLayoutPart {
	public static final String TAG = "element";

	private static final Map<String, Object> VALIDPROPS = new HashMap<>();
	private static final List<String> PROPSLIST = List.of("id", "parttype", "label", "source", "field", "expression", "aggregate", "of",
			"macro", "mandatory", "rows", DummyLayoutDataSource.UNDERLINELENGTH);
	private static final List<String> CONTENTS = List.of("field", "expression", "aggregate", "macro");

	static {
		for (String sName : PROPSLIST) VALIDPROPS.put(sName, "");
		VALIDPROPS.put("parttype", Set.of("normal", "editonly", "viewonly"));
		VALIDPROPS.put("aggregate", Set.of("sum", "count", "avg", "min", "max"));
		VALIDPROPS.put("mandatory", Set.of("true", "false"));
	}

	private Macro m_macro;

	public Element(LayoutPart lpParent) {
		super(lpParent, VALIDPROPS);
	}

	/**
	 * Creates the macro the element names.
	 */
	public void init() throws IMException {
		String sMacro = getProperty("macro");
		m_macro = null;
		if (sMacro == null) return;
		try {
			m_macro = Class.forName(Macro.class.getPackageName() + "." + sMacro).asSubclass(Macro.class).getConstructor(LayoutPart.class)
					.newInstance(this);
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IMException("Unknown macro \"" + sMacro + "\" in \"" + getID() + "\"");
		}
		m_macro.init();
	}

	/**
	 * Exactly one of field, expression, aggregate and macro; a field needs a source, an aggregate
	 * the part it aggregates.
	 */
	public void checkProperties() throws IMException {
		checkProperties(m_macro != null);
		int n = 0;
		for (String sName : CONTENTS) n += getProperty(sName) == null ? 0 : 1;
		if (n != 1) throw new IMException("\"" + getID() + "\" needs one of the properties " + CONTENTS);
		if (getProperty("field") != null && getSourcePointer() == null) throw new IMException("\"" + getID() + "\" has no source");
		if (!getProperty("rows", "1").matches("\\d+")) throw new IMException("\"" + getID() + "\" has no number of rows");
		if (getProperty("aggregate") != null) {
			checkMandatoryProperty("of");
			if (getRoot().getDescendant(getProperty("of")) == null) throw new IMException("\"" + getID() + "\" aggregates the unknown part \"" + getProperty("of") + "\"");
		}
		if (m_macro != null) m_macro.checkProperties();
	}

	public void checkMandatory(Validator validator) {
		if ("true".equals(getProperty("mandatory"))) validator.addMandatory(this);
		if (m_macro != null) m_macro.checkMandatory(validator);
	}

	public String getPropertiesForm(String sPrefix, IMSession imSession) {
		Map<String, String> extraProps = null;
		if (m_macro != null) {
			extraProps = new LinkedHashMap<>();
			for (String sName : m_properties.stringPropertyNames()) {
				if (!VALIDPROPS.containsKey(sName)) extraProps.put(sName, "");
			}
		}
		return getPropertiesForm(sPrefix, imSession, VALIDPROPS, PROPSLIST, extraProps);
	}

	/**
	 * @return the pointer to the element's field, or to its aggregate; null for other elements
	 */
	private FieldPointer getFieldPointer() {
		FieldPointer fp;
		if (getProperty("field") != null) {
			fp = new FieldPointer(getSourcePointer(), getProperty("field"));
		} else if (getProperty("aggregate") != null) {
			fp = new FieldPointer((SourcePointer) null, getProperty("of"));
			fp.m_sAggregateFunction = getProperty("aggregate");
		} else {
			return null;
		}
		fp.m_container = this;
		return fp;
	}

	public Set<StrictFieldPointer> getContainedAggregates() {
		Set<StrictFieldPointer> set = new HashSet<>();
		if (getProperty("aggregate") != null) set.add(new StrictFieldPointer(getFieldPointer()));
		return set;
	}

	public String getNonXmlEditingHtml(String sPrefix, OperatingMode opMode, LayoutDataSource ds, String sRenderID) {
		if (m_macro != null) return m_macro.getHtml(sPrefix, opMode, ds, sRenderID);
		Validator validator = getRoot().getValidator();
		boolean bMandatory = validator != null && validator.isMandatory(this);
		StringBuilder sb = new StringBuilder(sPrefix);
		if (getProperty("label") != null) {
			sb.append("<span class=\"FieldLabel\">" + Helper.htmlEncode(getProperty("label")) + (bMandatory ? " *" : "") + "</span> ");
		}
		FieldPointer fp = getFieldPointer();
		// a blank form draws the field as a line as long as the element says
		if (ds instanceof DummyLayoutDataSource) ((DummyLayoutDataSource) ds).setMacroProps(m_properties);
		String sValue;
		if (fp == null) {
			sValue = ds instanceof ContainerDataSource ? ((ContainerDataSource) ds).getExprValue(this, getProperty("expression")) : "";
		} else {
			sValue = ds.getValue(fp, "");
		}
		if (getProperty("field") != null && EDITING.equals(opMode) && ds.isEditable(fp)) {
			String sName = ds.getFormInputName(fp);
			Properties pRender = getRenderStuff(sRenderID);
			sValue = Helper.htmlEncode(pRender.getProperty(sName, sValue));
			if (pRender.getProperty("ID2BFocused") == null) pRender.setProperty("ID2BFocused", sName);
			int iRows = Integer.parseInt(getProperty("rows", "1"));
			sName = Helper.htmlEncode(sName);
			String sAttrs = " class=\"FieldInput\" name=\"" + sName + "\" id=\"" + sName + "\"" + (bMandatory ? " required" : "");
			sb.append(iRows > 1 ? "<textarea" + sAttrs + " rows=" + iRows + " cols=60>" + sValue + "</textarea>" : "<input" + sAttrs + " value=\"" + sValue + "\" size=40>");
		} else {
			sb.append("<span class=\"FieldValue\">" + Helper.htmlEncode(sValue).replace("\n", "<br>") + "</span>");
		}
		return sb.append("\n").toString();
	}
}
