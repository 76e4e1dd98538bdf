package com.hs.swingx.calendar;

import java.util.Locale;

/**
 * Hears that a JCalendar was given another locale, for names of days and months.
 */
public interface LocaleStateListener
{
	void localeChanged(Locale locale);
}
