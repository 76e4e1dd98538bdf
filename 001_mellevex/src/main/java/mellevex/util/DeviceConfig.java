package mellevex.util;

import java.io.File;
import java.util.Properties;

import mellevex.imsession.IMEnvBase;

/**
 * The DICOM settings of a device, kept in the ".rec" file $CONF/&lt;device&gt;.rec
 * ($CONF/dicomsrv.rec for this system). A subclass reads its values in getSettingsFromWithDefault,
 * taking the default for each one that is missing, and puts them back in fillSettings.
 */
public abstract class DeviceConfig {

	private final String m_file;

	/**
	 * Reads the settings of the device (null: this system).
	 *
	 * @param isNew true for a device that has no settings yet: all values are the defaults
	 */
	protected DeviceConfig(String device, boolean isNew) {
		m_file = IMEnvBase.getEnv("CONF") + "/" + (device == null ? "dicomsrv" : device) + ".rec";
		IMProperties props = new IMProperties();
		if (!isNew && new File(m_file).isFile()) {
			props.recRead(m_file);
		}
		getSettingsFromWithDefault(props);
	}

	/**
	 * Writes the settings to the device's file.
	 */
	public void save() {
		IMProperties props = new IMProperties();
		fillSettings(props);
		new File(m_file).getParentFile().mkdirs();
		props.recWrite(m_file);
	}

	protected void getSettingsFromWithDefault(Properties props) {
	}

	protected void fillSettings(Properties props) {
	}

	protected int getIntValue(Properties props, String key, int deflt) {
		try {
			return Integer.parseInt(props.getProperty(key).trim());
		} catch (RuntimeException e) {
			return deflt;
		}
	}

	protected String getStringValue(Properties props, String key, String deflt) {
		return props.getProperty(key, deflt);
	}

	protected DcBool getDcBoolValue(Properties props, String key, DcBool deflt) {
		try {
			return DcBool.valueOf(props.getProperty(key));
		} catch (RuntimeException e) {
			return deflt;
		}
	}

	protected void setIntValue(Properties props, String key, int value) {
		props.setProperty(key, Integer.toString(value));
	}

	/**
	 * A null value leaves the key out.
	 */
	protected void setStringValue(Properties props, String key, String value) {
		if (value != null) {
			props.setProperty(key, value);
		}
	}

	protected void setDcBoolValue(Properties props, String key, DcBool value) {
		props.setProperty(key, value.name());
	}
}
