package mellevex.dicom;

/**
 * A DICOM file that its parser has read.
 */
public class DicomFile {

	private final DicomParser m_parser;

	private DicomFile(DicomParser parser) {
		m_parser = parser;
	}

	public static DicomFile createDicomFile(DicomParser parser) {
		return new DicomFile(parser);
	}

	public DicomParser getDicomParser() {
		return m_parser;
	}
}
