package mellevex.dicom;

import java.io.Serializable;

/**
 * One element of a DICOM data set: its tag, its value representation (VR) and its value as text.
 * Two elements are equal when they have the same tag.
 */
public class DicomElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/** (group &lt;&lt; 16) | element */
	final int m_tag;
	private final String m_vr;
	private final String m_value;

	DicomElement(int tag, String vr, String value) {
		m_tag = tag;
		m_vr = vr;
		m_value = value;
	}

	/**
	 * @return the value: text without its padding, numbers of a binary VR as text (several
	 *         separated by '\'); null for bulk data (OB, OW …) and sequences
	 */
	public String getValue() {
		return m_value;
	}

	/**
	 * @return the value representation, e.g. "LO"; "UN" when the file does not tell it (implicit VR)
	 */
	public String getVR() {
		return m_vr;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DicomElement && ((DicomElement) o).m_tag == m_tag;
	}

	@Override
	public int hashCode() {
		return m_tag;
	}
}
