package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

/**
 * Prints a table that a TableDescriptor describes: the row of its top cells (printTableTop), then
 * (print) its form "Batch" with the two header rows, a row for each row of the result and the
 * links to the other pages. Its columns are the extra column labelled FIRST, the fields of the
 * table parameters that the field manager knows (DataHeader, cells from the field manager), then
 * the other extra columns by their labels.
 */
public class Table {

	/** The label of the extra column that comes first. */
	public static final String FIRST = "_FIRST";

	private final TableDescriptor m_descriptor;

	public Table(TableDescriptor descriptor) {
		m_descriptor = descriptor;
	}

	/**
	 * Writes the scripts that the table's HTML calls, and its reload after its refresh period.
	 */
	public void printScript(TableParams params, IMSession imSession) throws IOException {
		JSHelper.printJsInclude(imSession.out, "/cases/js/tables.js");
		if (m_descriptor.hasRefresh() && params.getRefresh() > 0) {
			imSession.out.println("<script language=\"JavaScript\">setTimeout(function() { location.reload(); }, " + params.getRefresh() * 1000 + ");</script>");
		}
	}

	public void printTableTop(IMSession imSession) throws IOException, IMException {
		if (m_descriptor.getTopCells() == null) {
			return;
		}
		imSession.out.println("<TABLE class=TopCells width=\"100%\"><TR>");
		for (TopCell cell : m_descriptor.getTopCells()) {
			imSession.out.print("<TD" + cell.getAttributes() + ">");
			cell.printContent(imSession);
			imSession.out.println("</TD>");
		}
		imSession.out.println("</TR></TABLE>");
	}

	public void print(IMSession imSession) throws IOException {
		List<Column> columns = new ArrayList<Column>();
		Hashtable<String, Column> extra = m_descriptor.getExtraColumns() == null ? new Hashtable<String, Column>() : m_descriptor.getExtraColumns();
		if (extra.containsKey(FIRST)) {
			columns.add(extra.get(FIRST));
		}
		String[] fields = m_descriptor.getTableParams().getFields();
		FieldManager fm = m_descriptor.getFieldManager();
		for (String field : fields == null ? new String[0] : fields) {
			if (fm.getTableName(field) != null) {
				columns.add(new Column(new DataHeader(m_descriptor, field), null, field));
			}
		}
		for (String label : new TreeSet<String>(extra.keySet())) {
			if (!FIRST.equals(label)) {
				columns.add(extra.get(label));
			}
		}

		imSession.out.println("<FORM name=\"Batch\" action=\"" + m_descriptor.getIndexPage() + "\"" + m_descriptor.formParams + ">");
		imSession.out.println("<TABLE class=ListTable cellspacing=1 cellpadding=2>");
		for (int headerRow = 0; headerRow < 2; headerRow++) {
			imSession.out.print("<TR class=HeaderRow>");
			for (Column column : columns) {
				if (headerRow == 0) {
					column.getHeader().printFirstRow(imSession, true);
				} else {
					column.getHeader().printSecondRow(imSession, true);
				}
			}
			imSession.out.println("</TR>");
		}
		Result r = m_descriptor.getResult();
		while (r.next()) {
			imSession.out.print("<TR class=" + (r.getRowNum() % 2 == 0 ? "EvenRow" : "OddRow") + ">");
			for (int i = 0; i < columns.size(); i++) {
				Column column = columns.get(i);
				if (column.getCell() == null) {
					imSession.out.print("<TD>" + fm.displayField(r.getValue(column.getField()), column.getField(), r) + "</TD>");
				} else {
					String cellID = Cell.getCellID(r.getRowNum(), i);
					imSession.out.print("<TD id=\"" + cellID + "\" nowrap>" + column.getCell().getContent(imSession, r, cellID) + "</TD>");
				}
			}
			imSession.out.println("</TR>");
		}
		r.close();
		for (String error : r.getErrors()) {
			imSession.out.println("<TR><TD colspan=" + columns.size() + " class=Error>" + Helper.htmlEncode(error) + "</TD></TR>");
		}
		imSession.out.println("</TABLE>");
		printPages(imSession);
		imSession.out.println("</FORM>");
	}

	/**
	 * Writes where the page is among the table's pages, with links to the one before and after.
	 */
	private void printPages(IMSession imSession) throws IOException {
		if (!m_descriptor.hasPageing()) {
			return;
		}
		int size = m_descriptor.getPageSize(), page = m_descriptor.getPage();
		int pages = Math.max(1, (m_descriptor.getResult().countAll() + size - 1) / size);
		TableParams params = m_descriptor.getTableParams();
		imSession.out.println("<DIV class=Pages>"
				+ (page > 1 ? "<A href=\"" + params.getPageLink(page - 1, m_descriptor) + "\">&lt;</A> " : "")
				+ LocalizedMessage.getCompoundMessage("TABLE_PAGE", new Format[2], new Object[] { page, pages }, false)
				+ (page < pages ? " <A href=\"" + params.getPageLink(page + 1, m_descriptor) + "\">&gt;</A>" : "") + "</DIV>");
	}
}
