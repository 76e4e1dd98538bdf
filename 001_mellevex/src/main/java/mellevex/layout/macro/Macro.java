package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

/**
 * The expander of a layout element whose "macro" property names it (the class name under
 * mellevex.layout.macro, e.g. "complex.ReportButtonsMacro"): the element renders the macro's
 * HTML, and the macro reads the element's ID and properties.
 */
public abstract class Macro {

	protected static final OperatingMode EDITING = LayoutPart.EDITING;
	protected static final OperatingMode PRINTFRIENDLY = LayoutPart.PRINTFRIENDLY;
	protected static final OperatingMode BATCHAPPROVING = LayoutPart.BATCHAPPROVING;
	protected static final OperatingMode VIEWEREDITING = LayoutPart.VIEWEREDITING;

	/** The layout part to which this macro expander belongs. */
	protected final LayoutPart m_lp;

	/**
	 * @param lp the layout part to which this macro expander belongs
	 */
	public Macro(LayoutPart lp) {
		m_lp = lp;
	}

	/**
	 * Tells the validator the mandatory fields of the macro.
	 */
	public void checkMandatory(Validator val) {
	}

	public void checkProperties() throws IMException {
	}

	public void init() throws IMException {
	}

	public abstract String getHtml(String prefix, OperatingMode opmode, LayoutDataSource src, String key);

	protected String getID() {
		return m_lp.getID();
	}

	protected LayoutRoot getRoot() {
		return m_lp.getRoot();
	}

	protected String getProperty(String name) {
		return m_lp.getProperty(name);
	}

	protected static String indent(String prefix) {
		return LayoutPart.indent(prefix);
	}

	protected static String unIndent(String prefix) {
		return LayoutPart.unIndent(prefix);
	}
}
