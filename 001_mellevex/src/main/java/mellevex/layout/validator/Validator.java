package mellevex.layout.validator;

import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.LayoutDataSource;

import java.util.HashSet;
import java.util.Set;

/**
 * Validates the data of a layout rendered for a data source: before each render it collects the
 * parts whose field must be filled in (the parts' checkMandatory), and the parts mark their form
 * inputs required.
 */
public class Validator {

	protected final LayoutDataSource m_ds;
	protected final LayoutRoot m_root;
	private final Set<LayoutPart> m_mandatory = new HashSet<>();

	public Validator(LayoutDataSource ds, LayoutRoot root) {
		m_ds = ds;
		m_root = root;
	}

	/**
	 * @return the validator of the layout for the data source, which the layout then uses
	 */
	public static Validator getValidator(LayoutDataSource ds, LayoutRoot root) {
		Validator validator = new Validator(ds, root);
		root.setValidator(validator);
		return validator;
	}

	/**
	 * Collects the mandatory parts of the layout anew.
	 */
	public void doPreValidation() {
		m_mandatory.clear();
		m_root.checkMandatory(this);
	}

	public void addMandatory(LayoutPart lp) {
		m_mandatory.add(lp);
	}

	public boolean isMandatory(LayoutPart lp) {
		return m_mandatory.contains(lp);
	}
}
