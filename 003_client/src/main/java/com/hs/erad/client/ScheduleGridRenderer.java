/*
 * Paints the schedule grid in two passes: first the time-slot cells of each column, then every
 * order whose bounds meet the clip. Cells are coloured from the model's suitability and each
 * modality's operating hours. Orders are painted by paintOrder, which is also used for the dragged
 * order.
 */
package com.hs.erad.client;

import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.Order;
import com.hs.erad.model.OrderStatus;
import com.hs.swingx.GridRenderer;
import com.hs.swingx.JGrid;
import com.hs.swingx.UIProperties;
import com.hs.util.DateTimeUtilities;
import com.hs.util.PatientNameFormatter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Paints the schedule: slots outside a modality's operating hours grey, the columns suitable for
 * the followed order green, then the orders and blocks with their time, patient and procedure.
 */
public class ScheduleGridRenderer implements GridRenderer
{
	public void paintGrid(Graphics2D g, JGrid grid)
	{
		ScheduleGrid scheduleGrid = (ScheduleGrid) grid;
		ScheduleGridModel model = scheduleGrid.getScheduleModel();
		UIProperties ui = UIProperties.getInstance();
		Rectangle clip = g.getClipBounds();
		g.setColor(ui.getColor("grid.closed", new Color(215, 215, 215)));
		// Grey fills the whole clip first, so any slot not filled below stays marked as closed.
		g.fillRect(clip.x, clip.y, clip.width, clip.height);
		// Indexed by getSuitability: 0 open, 1 suitable, 2 the followed order's own modality.
		Color[] open = { ui.getColor("grid.open", Color.WHITE), ui.getColor("grid.suitable", new Color(205, 240, 205)), ui.getColor("grid.main", new Color(150, 220, 150)) };
		for (int column = 0; column < model.getColumnCount(); column++)
		{
			ModalityInterface modality = model.getColumnModality(column);
			Color color = open[model.getSuitability(column)];
			for (int row = 0; row < model.getRowCount(); row++)
			{
				Rectangle cell = grid.getCellBounds(column, row);
				// Only cells inside the repainted area are drawn.
				if (!cell.intersects(clip))
				{
					continue;
				}
				// Minute of the day at the row's start; with from hour 7 and 15-minute rows, row 3
				// gives 420 + 45 = 465, i.e. 07:45.
				int minute = model.getFromHour() * 60 + row * model.getMinutesPerRow();
				// The operating window is half-open: a slot starting exactly at the closing minute
				// stays grey.
				if (minute >= modality.getOperatingFrom() && minute < modality.getOperatingTo())
				{
					g.setColor(color);
					g.fillRect(cell.x, cell.y, cell.width, cell.height);
				}
				// Rows starting on the full hour get a darker line.
				g.setColor(minute % 60 == 0 ? Color.GRAY : Color.LIGHT_GRAY);
				g.drawLine(cell.x, cell.y, cell.x + cell.width, cell.y);
				g.setColor(Color.GRAY);
				g.drawLine(cell.x, cell.y, cell.x, cell.y + cell.height);
			}
		}
		// Orders come after the cells so they lie on top, and later orders over earlier ones, as
		// getOrderAt picks the latest.
		for (Order order : scheduleGrid.getOrders())
		{
			Rectangle r = scheduleGrid.getOrderBounds(order);
			if (r != null && r.intersects(clip))
			{
				paintOrder(g, order, r, order.equals(scheduleGrid.getSelectedShape()));
			}
		}
	}

	/**
	 * Paints one order or block in the rectangle; also used for the dragged order.
	 */
	static void paintOrder(Graphics2D g, Order order, Rectangle r, boolean selected)
	{
		boolean block = order.getStatus() == OrderStatus.BLOCK;
		UIProperties ui = UIProperties.getInstance();
		g.setColor(block ? ui.getColor("order.block", new Color(160, 160, 160)) : ui.getColor("order.background", new Color(120, 150, 220)));
		// Inset by 2 pixels left and right and 1 top and bottom, so adjacent orders stay visually
		// apart.
		g.fillRect(r.x + 2, r.y + 1, r.width - 4, r.height - 2);
		g.setColor(selected ? Color.RED : Color.DARK_GRAY);
		g.setStroke(new BasicStroke(selected ? 2 : 1));
		g.drawRect(r.x + 2, r.y + 1, r.width - 4, r.height - 2);
		// Back to width 1, so a selection's 2-pixel stroke does not carry into later drawing with
		// the same graphics.
		g.setStroke(new BasicStroke(1));
		g.setColor(Color.WHITE);
		// A child graphics clipped to the inner area keeps long text inside the box, with (0, 0)
		// at its top left.
		Graphics2D text = (Graphics2D) g.create(r.x + 4, r.y + 1, r.width - 8, r.height - 2);
		int line = text.getFontMetrics().getAscent();
		// A start time of 0 gets no time prefix.
		String time = order.getScheduledStartTime() == 0 ? "" : DateTimeUtilities.format(order.getScheduledStartTime(), DBModel.getTimeFormat()) + " ";
		text.drawString(time + (block ? order.getName() : PatientNameFormatter.formatShort(order.getPatient().getPatientName())), 0, line);
		// The second line's baseline sits one ascent below the first.
		text.drawString(order.get("procedureName"), 0, 2 * line);
		text.dispose();
	}
}
