package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TopCell;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;

/**
 * A top cell with the link that shows the page again (its saved context) with the summary of
 * the task queue below the table (cSeeSummary).
 */
public class SeeSummaryTopCell extends TopCell {

	public SeeSummaryTopCell(TableDescriptor descriptor) {
		super(descriptor.getTableProperties(), null);
	}

	@Override
	public void printContent(IMSession imSession) throws IOException {
		String context = imSession.imRequest.m_context;
		imSession.out.print("<A href=\"?" + (context == null ? "" : "cContext=" + Helper.URLEncode(context) + "&amp;") + "cSeeSummary=true\">"
				+ LocalizedMessage.getSimpleMessage("TABLE_SEE_SUMMARY") + "</A>");
	}
}
