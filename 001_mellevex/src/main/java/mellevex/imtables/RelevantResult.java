package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;

/**
 * The studies of a patient (mellevex.jsputil.PriorToolbox.getPriorResult), whose rows can be
 * visited in any order.
 */
public class RelevantResult extends WorklistResult {

	public RelevantResult(IMSession session, TableDescriptor descriptor) {
		super(session, descriptor);
	}

	/**
	 * @return whether the row (counted from 0) exists; it is then the current one
	 */
	public boolean setCurrentRow(int row) {
		if (row < m_rowNum) {
			reset();
		}
		while (m_rowNum < row) {
			if (!next()) {
				return false;
			}
		}
		return row >= 0;
	}
}
