package mellevex.dicom;

import java.util.Vector;

/**
 * An element of VR SQ: a sequence of items, each a DicomItem.
 */
public class DicomSequence extends DicomElement {

	private static final long serialVersionUID = 1L;

	private final Vector<DicomItem> m_items = new Vector<DicomItem>();

	DicomSequence(int tag) {
		super(tag, "SQ", null);
	}

	/**
	 * @return the items, in the order of the file
	 */
	public Vector<DicomItem> getItems() {
		return m_items;
	}
}
