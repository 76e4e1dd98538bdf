package com.hs.erad.client;

import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.Order;
import com.hs.swingx.UIProperties;
import com.hs.swingx.calendar.JCalendar;
import com.hs.swingx.grid.GridModel;
import com.hs.util.DateTimeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The layout of the schedule grid: one column per shown date and modality, ordered by date
 * (order 1) or by modality (order 2), and one row per time slot of the hours shown. The scale
 * gives the slots per hour (1: 60 minutes, 2: 30, 3: 20, 4: 15). The mode gives the dates shown
 * around the selected date (1 the day, 2 its work week, 3 its week).
 */
public class ScheduleGridModel implements GridModel
{
	private final List<ChangeListener> m_listeners = new ArrayList<ChangeListener>();
	private final Filter m_filter = new Filter();
	private Locale m_locale;
	private List<ModalityInterface> m_modalities;
	private int m_mode;
	private int m_order;
	private final int m_fromHour;
	private final int m_toHour;
	private int m_scale;
	private long m_selectedDate = DateTimeUtilities.extractDate(System.currentTimeMillis());
	private ModalityInterface m_main;
	private List<ModalityInterface> m_suitable = List.of();
	private long m_suitableFrom;

	/**
	 * Keeps the unscheduled orders that can be placed in the grid: those whose procedure one of
	 * the shown modalities performs; with no modality shown, all.
	 */
	public class Filter
	{
		public boolean isMatch(Order order)
		{
			for (ModalityInterface modality : m_modalities)
			{
				if (modality.canPerform(order.getProcedure()))
				{
					return true;
				}
			}
			return m_modalities.isEmpty();
		}
	}

	public ScheduleGridModel(Locale locale, Collection<ModalityInterface> modalities, int mode, int order, int fromHour, int toHour, int scale)
	{
		m_locale = locale;
		m_modalities = new ArrayList<ModalityInterface>(modalities);
		m_mode = mode;
		m_order = order;
		m_fromHour = fromHour;
		m_toHour = toHour;
		m_scale = scale;
	}

	public void addChangeListener(ChangeListener listener)
	{
		m_listeners.add(listener);
	}

	private void fireChanged()
	{
		for (ChangeListener listener : m_listeners)
		{
			listener.stateChanged(new ChangeEvent(this));
		}
	}

	public Filter getFilter()
	{
		return m_filter;
	}

	public Locale getLocale()
	{
		return m_locale;
	}

	public void setLocale(Locale locale)
	{
		m_locale = locale;
		fireChanged();
	}

	public void setMode(int mode)
	{
		m_mode = mode;
		fireChanged();
	}

	public void setOrder(int order)
	{
		m_order = order;
		fireChanged();
	}

	public void setScale(int scale)
	{
		m_scale = scale;
		fireChanged();
	}

	public void setSelectedDate(long date)
	{
		m_selectedDate = DateTimeUtilities.extractDate(date);
		fireChanged();
	}

	public void setModalitiesList(Collection<ModalityInterface> modalities)
	{
		m_modalities = new ArrayList<ModalityInterface>(modalities);
		fireChanged();
	}

	public Collection<ModalityInterface> getModalities()
	{
		return m_modalities;
	}

	public long getFirstDate()
	{
		return JCalendar.getSelectionStart(m_selectedDate, m_mode);
	}

	public int getDatesCount()
	{
		return JCalendar.getSelectionDays(m_mode);
	}

	/**
	 * Highlights the modalities that can take an order from the day on, the order's own
	 * modality first of them; null, null clears the highlight.
	 */
	public void setSuitableModalities(ModalityInterface main, ModalityInterface[] modalities, long day)
	{
		m_main = main;
		m_suitable = modalities == null ? List.<ModalityInterface>of() : Arrays.asList(modalities);
		m_suitableFrom = day;
		fireChanged();
	}

	/** 2 for the followed order's own modality, 1 for another suitable one, 0 otherwise. */
	public int getSuitability(int column)
	{
		if (getColumnDate(column) < m_suitableFrom)
		{
			return 0;
		}
		ModalityInterface modality = getColumnModality(column);
		return modality.equals(m_main) ? 2 : (m_suitable.contains(modality) ? 1 : 0);
	}

	/** Minutes of the day where the view of the day starts: the earliest operating hour shown. */
	public int getOperatingFrom()
	{
		int from = 24 * 60;
		for (ModalityInterface modality : m_modalities)
		{
			from = Math.min(from, modality.getOperatingFrom());
		}
		return Math.max(from == 24 * 60 ? 8 * 60 : from, m_fromHour * 60) - m_fromHour * 60;
	}

	public int getFromHour()
	{
		return m_fromHour;
	}

	public int getMinutesPerRow()
	{
		return 60 / m_scale;
	}

	/** The height in pixels of a span of minutes. */
	public int logicY2real(int minutes)
	{
		return minutes * getRowHeight() / getMinutesPerRow();
	}

	/** The minutes of a height in pixels. */
	public int real2logic(int y)
	{
		return y * getMinutesPerRow() / getRowHeight();
	}

	public long getColumnDate(int column)
	{
		int dates = getDatesCount();
		int index = m_order == 2 ? column % dates : column / Math.max(1, m_modalities.size());
		return DateTimeUtilities.addDays(getFirstDate(), index);
	}

	public ModalityInterface getColumnModality(int column)
	{
		int index = m_order == 2 ? column / getDatesCount() : column % m_modalities.size();
		return m_modalities.get(index);
	}

	/** The column of the date and modality; -1 when not shown. */
	public int getColumn(long date, ModalityInterface modality)
	{
		for (int column = 0; column < getColumnCount(); column++)
		{
			if (getColumnDate(column) == date && getColumnModality(column).equals(modality))
			{
				return column;
			}
		}
		return -1;
	}

	/** The time at the minute of the day in the column's date. */
	public long getTime(int column, int minuteOfDay)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getColumnDate(column));
		c.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
		c.set(Calendar.MINUTE, minuteOfDay % 60);
		return c.getTimeInMillis();
	}

	public int getColumnCount()
	{
		return m_modalities.size() * getDatesCount();
	}

	public int getRowCount()
	{
		return (m_toHour - m_fromHour) * m_scale;
	}

	public int getColumnWidth()
	{
		return UIProperties.getInstance().getInt("grid.columnWidth", 110);
	}

	public int getRowHeight()
	{
		return UIProperties.getInstance().getInt("grid.rowHeight", 18);
	}
}
