package mellevex.layout.validator;

import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;

/**
 * Validates the data of a layout rendered for a data source: before each render it collects the
 * parts whose field must be filled in (the parts' checkMandatory), and the parts mark their form
 * inputs required.
 * A layout type's own validators extend this class (with this constructor) in the package named
 * after the type; their sources and classes are in getValidatorDir. A layout uses the validator
 * that the user chose, else the one the system ("@system") chose, else "Default", else this class.
 */
public class Validator {

	/** The validator used when neither the user nor the system chose one. */
	public static final String DEFAULT = "Default";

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
		String sType = root.getFullLayoutType();
		String sName = ds.getSession() == null ? null : getUserValidatorName(sType, ds.getSession().regID);
		if (sName == null || sName.isEmpty()) sName = getUserValidatorName(sType, "@system");
		if (sName == null || sName.isEmpty()) sName = DEFAULT;
		Validator validator = new Validator(ds, root);
		if (new File(getValidatorClassFileName(sType, sName)).isFile()) {
			try {
				URLClassLoader loader = new URLClassLoader(new URL[] { new File(getBaseValidatorDir(sType)).toURI().toURL() }, Validator.class.getClassLoader());
				validator = (Validator) loader.loadClass(sType + "." + sName).getConstructor(LayoutDataSource.class, LayoutRoot.class).newInstance(ds, root);
			} catch (Exception | LinkageError e) {
				Helper.ERRORLOG("Validator", "Cannot load the validator " + sName + ": " + e);
			}
		}
		root.setValidator(validator);
		return validator;
	}

	/**
	 * @return the root of the compiled validators ($VAR/Validators), where the compiler writes them
	 */
	public static String getBaseValidatorDir(String sLayoutType) {
		return IMEnvBase.getEnv("VAR") + "/Validators";
	}

	/**
	 * @return the folder of the layout type's validators (their package): sources and classes;
	 *         created when missing
	 */
	public static String getValidatorDir(String sLayoutType) {
		LayoutPart.checkLayoutType(sLayoutType);
		String sDir = getBaseValidatorDir(sLayoutType) + "/" + sLayoutType;
		new File(sDir).mkdirs();
		return sDir;
	}

	/**
	 * @param sName the validator's class name, also with ".java" or ".class" (any folder in it is
	 *            dropped)
	 */
	public static String getValidatorSourceFileName(String sLayoutType, String sName) {
		return getValidatorFileName(sLayoutType, sName, ".java");
	}

	public static String getValidatorClassFileName(String sLayoutType, String sName) {
		return getValidatorFileName(sLayoutType, sName, ".class");
	}

	private static String getValidatorFileName(String sLayoutType, String sName, String sSuffix) {
		return getValidatorDir(sLayoutType) + "/" + LayoutCache.getFileName(sName).replaceFirst("\\.(java|class)$", "") + sSuffix;
	}

	/**
	 * @return the source (bSource) or the class file of the validator DEFAULT
	 */
	public static String getDefaultValidatorFileName(String sLayoutType, boolean bSource) {
		return bSource ? getValidatorSourceFileName(sLayoutType, DEFAULT) : getValidatorClassFileName(sLayoutType, DEFAULT);
	}

	/**
	 * @param sUser a login or "@system"
	 * @return the class name of the validator the user chose for the layout type, null or "" for none
	 */
	public static String getUserValidatorName(String sLayoutType, String sUser) {
		return LayoutCache.getSetting(sUser, "validator_" + sLayoutType);
	}

	public static void setUserValidatorName(String sLayoutType, String sUser, String sName) {
		LayoutCache.setSetting(sUser, "validator_" + sLayoutType, sName);
	}

	public static void clearUserValidatorName(String sLayoutType, String sUser) {
		setUserValidatorName(sLayoutType, sUser, "");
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
