package mellevex.tables;

import mellevex.util.LocalizedMessage;

/**
 * A top cell that chooses how many rows a page of the table shows (cPageSize).
 */
public class PageTopCell extends SimpleTopCell {

	private static final int[] SIZES = { 10, 20, 50, 100 };

	public PageTopCell(TableProperties tableProperties, TableParams params) {
		super(tableProperties, "<B>" + LocalizedMessage.getSimpleMessage("TABLE_PAGE_SIZE") + "</B> " + getForm(params, getSelect(params.getPageSize()), "cPageSize"));
	}

	private static String getSelect(int pageSize) {
		StringBuilder select = new StringBuilder("<select name=\"cPageSize\" onchange=\"form.submit()\">");
		for (int size : SIZES) {
			select.append("<option" + (size == pageSize ? " selected" : "") + ">" + size);
		}
		return select + "</select>";
	}
}
