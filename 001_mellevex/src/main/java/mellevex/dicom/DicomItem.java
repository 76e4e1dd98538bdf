package mellevex.dicom;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A DICOM data set, or one item of a sequence: its elements in the order of the file (that is,
 * by tag).
 */
public class DicomItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<Integer, DicomElement> m_elements = new LinkedHashMap<Integer, DicomElement>();

	void add(DicomElement element) {
		m_elements.put(element.m_tag, element);
	}

	/**
	 * @return the element with the tag (group, elem), or null when there is none
	 */
	public DicomElement getElement(int group, int elem) {
		return m_elements.get(group << 16 | elem);
	}

	/**
	 * @return the value of the element (group, elem), or null when there is none
	 */
	public String getElementValue(int group, int elem) {
		DicomElement element = getElement(group, elem);
		return element == null ? null : element.getValue();
	}

	/**
	 * @return the elements (each a DicomElement) in the order of the file
	 */
	public Iterator<DicomElement> iterator() {
		return m_elements.values().iterator();
	}

	public boolean isEmpty() {
		return m_elements.isEmpty();
	}
}
