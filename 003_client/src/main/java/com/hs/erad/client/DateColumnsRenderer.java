/*
 * Casts the grid model to ScheduleGridModel to read the column's date and modality, draws them as
 * two text lines in the cell, and draws a dark separator at the cell's left edge.
 */
package com.hs.erad.client;

import com.hs.swingx.grid.GridHeaderRenderer;
import com.hs.swingx.grid.GridModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Paints a column header of the schedule: the column's date and modality.
 */
public class DateColumnsRenderer implements GridHeaderRenderer
{
	public void paintHeaderCell(Graphics2D g, Rectangle r, GridModel gridModel, int index)
	{
		ScheduleGridModel model = (ScheduleGridModel) gridModel;
		// The graphics copy has its origin at the cell corner and is clipped to the cell, so text
		// cannot spill, and disposing it leaves g unchanged.
		Graphics2D text = (Graphics2D) g.create(r.x, r.y, r.width, r.height);
		int line = text.getFontMetrics().getHeight();
		text.setColor(Color.BLACK);
		text.drawString(new SimpleDateFormat("EEE " + DBModel.getDateFormat(), model.getLocale()).format(new Date(model.getColumnDate(index))), 4, line);
		text.drawString(model.getColumnModality(index).toString(), 4, 2 * line);
		text.setColor(Color.DARK_GRAY);
		text.drawLine(0, 0, 0, r.height);
		text.dispose();
	}
}
