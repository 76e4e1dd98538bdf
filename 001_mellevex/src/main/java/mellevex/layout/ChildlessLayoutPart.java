package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.layout.datasource.LayoutDataSource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A part without children: its HTML outside XMLEDITING is its own (getNonXmlEditingHtml), and
 * it takes no parts.
 */
public abstract class ChildlessLayoutPart extends LayoutPart {

	public ChildlessLayoutPart(LayoutPart parent, Map<String, Object> validProps) {
		super(parent, validProps);
	}

	public List<LayoutPart> getChildren() {
		return Collections.emptyList();
	}

	public void addChild(String sPrevID, String sChildType, IMRequest req) throws IMException {
		throw new IMException("\"" + getID() + "\" takes no parts");
	}

	public abstract String getNonXmlEditingHtml(String sPrefix, OperatingMode opMode, LayoutDataSource ds, String sRenderID);
}
