package com.hs.swingx.calendar;

import com.hs.swingx.UIProperties;
import com.hs.util.DateTimeUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

/**
 * A month view to pick a date. The arrows in the title turn the month; a click on a day selects
 * it and tells the date selection listeners. The days of the selection, as the selection mode
 * spans them (1 the day, 2 its work week, 3 its week; weeks start on Monday), are highlighted.
 */
public class JCalendar extends JComponent
{
	private static final long serialVersionUID = 1L;
	private static final int CELL_WIDTH = 32;
	private static final int CELL_HEIGHT = 20;
	private static final int TOP = 2 * CELL_HEIGHT;

	private final List<DateSelectionListener> m_dateListeners = new ArrayList<DateSelectionListener>();
	private final List<LocaleStateListener> m_localeListeners = new ArrayList<LocaleStateListener>();
	private long m_selected = DateTimeUtilities.extractDate(System.currentTimeMillis());
	private long m_month = firstOfMonth(m_selected);
	private int m_mode = 1;

	public JCalendar()
	{
		setPreferredSize(new Dimension(7 * CELL_WIDTH, TOP + 6 * CELL_HEIGHT));
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getY() < CELL_HEIGHT)
				{
					// the arrows turn the month
					if (e.getX() < CELL_WIDTH)
					{
						m_month = firstOfMonth(DateTimeUtilities.addDays(m_month, -1));
					}
					else if (e.getX() >= 6 * CELL_WIDTH)
					{
						m_month = firstOfMonth(DateTimeUtilities.addDays(m_month, 31));
					}
					repaint();
				}
				else if (e.getY() >= TOP && e.getX() < 7 * CELL_WIDTH)
				{
					m_selected = DateTimeUtilities.addDays(gridStart(), ((e.getY() - TOP) / CELL_HEIGHT) * 7 + e.getX() / CELL_WIDTH);
					m_month = firstOfMonth(m_selected);
					select();
				}
			}
		});
	}

	/** The first day of the selection of the mode that holds the date. */
	public static long getSelectionStart(long date, int mode)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(DateTimeUtilities.extractDate(date));
		if (mode != 1)
		{
			c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		}
		return c.getTimeInMillis();
	}

	/** The number of days the selection of the mode spans. */
	public static int getSelectionDays(int mode)
	{
		return mode == 2 ? 5 : (mode == 3 ? 7 : 1);
	}

	private static long firstOfMonth(long date)
	{
		return DateTimeUtilities.getDate(DateTimeUtilities.getYear(date), DateTimeUtilities.getMonth(date), 1);
	}

	/** The Monday on or before the first of the shown month. */
	private long gridStart()
	{
		return getSelectionStart(m_month, 3);
	}

	public void addDateSelectionListener(DateSelectionListener listener)
	{
		m_dateListeners.add(listener);
	}

	public void addLocaleStateListener(LocaleStateListener listener)
	{
		m_localeListeners.add(listener);
	}

	@Override
	public void setLocale(Locale locale)
	{
		super.setLocale(locale);
		for (LocaleStateListener listener : m_localeListeners)
		{
			listener.localeChanged(locale);
		}
		repaint();
	}

	/** Selects the date (month 1-based) and shows its month, without telling the listeners. */
	public void setSelectedDate(int year, int month, int day)
	{
		m_selected = DateTimeUtilities.getDate(year, month, day);
		m_month = firstOfMonth(m_selected);
		repaint();
	}

	/** Tells the listeners the selected date. */
	public void select()
	{
		repaint();
		for (DateSelectionListener listener : m_dateListeners)
		{
			listener.dateSelected(m_selected);
		}
	}

	public void setSelectionMode(int mode)
	{
		m_mode = mode;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		UIProperties ui = UIProperties.getInstance();
		g.setColor(ui.getColor("calendar.background", Color.WHITE));
		g.fillRect(0, 0, getWidth(), getHeight());
		FontMetrics fm = g.getFontMetrics();
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(getLocale());
		g.setColor(Color.BLACK);
		String title = symbols.getMonths()[DateTimeUtilities.getMonth(m_month) - 1] + " " + DateTimeUtilities.getYear(m_month);
		g.drawString(title, (7 * CELL_WIDTH - fm.stringWidth(title)) / 2, CELL_HEIGHT - 5);
		g.drawString("<", 10, CELL_HEIGHT - 5);
		g.drawString(">", 6 * CELL_WIDTH + 12, CELL_HEIGHT - 5);
		for (int i = 0; i < 7; i++)
		{
			g.drawString(symbols.getShortWeekdays()[(i + 1) % 7 + 1].substring(0, 2), i * CELL_WIDTH + 6, TOP - 5);
		}
		long from = getSelectionStart(m_selected, m_mode);
		long to = DateTimeUtilities.addDays(from, getSelectionDays(m_mode));
		long today = DateTimeUtilities.extractDate(System.currentTimeMillis());
		for (int i = 0; i < 42; i++)
		{
			long day = DateTimeUtilities.addDays(gridStart(), i);
			int x = (i % 7) * CELL_WIDTH;
			int y = TOP + (i / 7) * CELL_HEIGHT;
			if (day >= from && day < to)
			{
				g.setColor(day == m_selected ? ui.getColor("calendar.selected", new Color(90, 120, 220)) : ui.getColor("calendar.range", new Color(180, 200, 250)));
				g.fillRect(x, y, CELL_WIDTH, CELL_HEIGHT);
			}
			if (day == today)
			{
				g.setColor(Color.RED);
				g.drawRect(x, y, CELL_WIDTH - 1, CELL_HEIGHT - 1);
			}
			g.setColor(firstOfMonth(day) == m_month ? Color.BLACK : Color.GRAY);
			String text = String.valueOf(DateTimeUtilities.getDay(day));
			g.drawString(text, x + CELL_WIDTH - 6 - fm.stringWidth(text), y + CELL_HEIGHT - 5);
		}
	}
}
