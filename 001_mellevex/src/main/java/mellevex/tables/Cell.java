package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * The cells of an extra column of a table. The table printer gives each cell the id of its node
 * (getCellID), which holds the cell's row number.
 */
public abstract class Cell {

	protected TableDescriptor m_descriptor;

	public void setTableDescriptor(TableDescriptor descriptor) {
		m_descriptor = descriptor;
	}

	/**
	 * @return the HTML inside the cell of the row r, whose node has the id cellID
	 */
	public abstract String getContent(IMSession imSession, Result r, String cellID) throws IOException;

	/**
	 * @return the id of the cell of that row (counted from 0 in the result) and column
	 */
	public static String getCellID(long row, int column) {
		return "cell_" + row + "_" + column;
	}

	/**
	 * @return the row of a cell id made by getCellID
	 */
	public static int id2Row(String cellID) {
		return Integer.parseInt(cellID.split("_")[1]);
	}
}
