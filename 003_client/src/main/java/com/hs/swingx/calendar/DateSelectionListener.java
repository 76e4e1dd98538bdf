package com.hs.swingx.calendar;

/**
 * Hears the date the user selects in a JCalendar.
 */
public interface DateSelectionListener
{
	/** The selected date, midnight in milliseconds. */
	void dateSelected(long date);
}
