/*
 * Paints a row header's top line, darker on full hours, and the slot's start time.
 */
package com.hs.erad.client;

import com.hs.swingx.grid.GridHeaderRenderer;
import com.hs.swingx.grid.GridModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Paints a row header of the schedule: the time its slot starts at.
 */
public class TimeRowsRenderer implements GridHeaderRenderer
{
	public void paintHeaderCell(Graphics2D g, Rectangle r, GridModel gridModel, int index)
	{
		ScheduleGridModel model = (ScheduleGridModel) gridModel;
		// With from hour 8 and 20-minute rows, index 4 gives 480 + 80 = 560 minutes, shown as
		// 09:20.
		int minute = model.getFromHour() * 60 + index * model.getMinutesPerRow();
		g.setColor(minute % 60 == 0 ? Color.BLACK : Color.DARK_GRAY);
		g.drawLine(r.x, r.y, r.x + r.width, r.y);
		g.drawString(String.format("%02d:%02d", minute / 60, minute % 60), r.x + 6, r.y + g.getFontMetrics().getAscent());
	}
}
