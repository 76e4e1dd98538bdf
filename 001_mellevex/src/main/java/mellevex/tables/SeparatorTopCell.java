package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * An empty top cell of that width (pixels) between the others.
 */
public class SeparatorTopCell extends TopCell {

	public SeparatorTopCell(TableProperties tableProperties, int width) {
		super(tableProperties, null);
		setDefaultProp("width", String.valueOf(width));
	}

	@Override
	public void printContent(IMSession imSession) throws IOException {
		imSession.out.print("&nbsp;");
	}
}
