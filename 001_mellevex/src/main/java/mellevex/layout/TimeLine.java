package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.PatientFolderDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The history of the patient of a study (the study UID in "field", default SYUI, of the
 * "source" here or above): the patient folder's studies in a line, each with its "datefield"
 * (default SDAT) and "labelfield" value and a link to its report; the study itself and the
 * relevant prior studies are marked. The timeline buttons macro (the script IMTimeLineButtons)
 * pages through it.
 */
public class TimeLine extends ChildlessLayoutPart {
	public static final String TAG = "timeline";

	private static final Map<String, Object> VALIDPROPS = new HashMap<>();
	private static final List<String> PROPSLIST = List.of("id", "parttype", "source", "field", "datefield", "labelfield");

	static {
		for (String sName : PROPSLIST) VALIDPROPS.put(sName, "");
		VALIDPROPS.put("parttype", Set.of("normal", "editonly", "viewonly"));
	}

	public TimeLine(LayoutPart lpParent) {
		super(lpParent, VALIDPROPS);
	}

	public void checkProperties() throws IMException {
		super.checkProperties();
		if (getSourcePointer() == null) throw new IMException("\"" + getID() + "\" has no source");
	}

	public String getPropertiesForm(String sPrefix, IMSession imSession) {
		return getPropertiesForm(sPrefix, imSession, VALIDPROPS, PROPSLIST, null);
	}

	public String getNonXmlEditingHtml(String sPrefix, OperatingMode opMode, LayoutDataSource ds, String sRenderID) {
		String sStudy = ds.getValue(new FieldPointer(getSourcePointer(), getProperty("field", "SYUI")));
		StringBuilder sb = new StringBuilder(sPrefix + "<div class=\"TimeLine\" id=\"" + Helper.htmlEncode(getID()) + "\">");
		if (sStudy != null) {
			PatientFolderDataSource folder;
			try {
				folder = new PatientFolderDataSource(sStudy, ds.getSession(), false);
			} catch (Exception e) {
				throw new RuntimeException(Helper.toString(e));
			}
			for (int i = 0; i < folder.getRepeatCount(null); ++i) {
				folder.setRepeatPointer(null, i);
				String sEntry = folder.getValue("SYUI");
				sb.append("<a class=\"TlEntry" + (sEntry.equals(folder.getBaseStudy()) ? " TlBase" : "") + (folder.isRelevant(sEntry) ? " TlRelevant" : "")
						+ "\" href=\"reportview.jsp?cGr=" + Helper.URLEncode(sEntry) + "\">" + Helper.htmlEncode(folder.getValue(getProperty("datefield", "SDAT"))));
				if (getProperty("labelfield") != null) sb.append("<br>" + Helper.htmlEncode(folder.getValue(getProperty("labelfield"))));
				sb.append("</a>");
			}
		}
		return sb.append("</div>\n").toString();
	}
}
