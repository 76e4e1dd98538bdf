package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows of the "source" (here or above) as entries in a line, each with its "datefield" and
 * "labelfield" value; the timeline buttons macro (the script IMTimeLineButtons) pages through it.
 */
public class TimeLine extends ChildlessLayoutPart {
	public static final String TAG = "timeline";

	private static final Map<String, Object> VALIDPROPS = new HashMap<>();
	private static final List<String> PROPSLIST = List.of("id", "parttype", "source", "datefield", "labelfield");

	static {
		for (String sName : PROPSLIST) VALIDPROPS.put(sName, "");
		VALIDPROPS.put("parttype", Set.of("normal", "editonly", "viewonly"));
	}

	public TimeLine(LayoutPart lpParent) {
		super(lpParent, VALIDPROPS);
	}

	public String generateXML(String sPrefix) {
		return generateXML(sPrefix, TAG);
	}

	public void parseXML(String sLine, BufferedReader br) throws IMException {
		parseXML(sLine, br, TAG);
	}

	public void checkProperties() throws IMException {
		super.checkProperties();
		checkMandatoryProperty("datefield");
		if (getSourcePointer() == null) throw new IMException("\"" + getID() + "\" has no source");
	}

	public String getPropertiesForm(String sPrefix, IMSession imSession) {
		return getPropertiesForm(sPrefix, imSession, VALIDPROPS, PROPSLIST, null);
	}

	public String getNonXmlEditingHtml(String sPrefix, OperatingMode opMode, LayoutDataSource ds, String sRenderID) {
		SourcePointer sp = getSourcePointer();
		StringBuilder sb = new StringBuilder(sPrefix + "<div class=\"TimeLine\" id=\"" + Helper.htmlEncode(getID()) + "\">");
		for (int i = 0; i < ds.getRepeatCount(sp); ++i) {
			ds.setRepeatPointer(sp, i);
			sb.append("<span class=\"TlEntry\">" + Helper.htmlEncode(ds.getValue(new FieldPointer(sp, getProperty("datefield")), "")));
			if (getProperty("labelfield") != null) sb.append("<br>" + Helper.htmlEncode(ds.getValue(new FieldPointer(sp, getProperty("labelfield")), "")));
			sb.append("</span>");
		}
		return sb.append("</div>\n").toString();
	}
}
