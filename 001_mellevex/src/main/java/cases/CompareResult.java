package cases;

/**
 * How a received version of a DICOM object compares with the stored one (StorescpReg.compareObjs).
 */
enum CompareResult {
	/** the received object has a lower version */
	OLDER,
	/** same version and the same edits */
	NOCHANGE,
	/** same version, other edits */
	EDITCHANGE
}
