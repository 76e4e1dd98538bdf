package com.hs.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic in the local time zone. Times are milliseconds; months are 1-based (January
 * is 1), as the calendar and the stored calendar date use them.
 */
public class DateTimeUtilities
{
	/** The date-time form the server writes, for example 2024-05-02 10:15:00. */
	public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private static Calendar calendar(long time)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}

	/**
	 * Midnight at the start of the day that holds the time.
	 */
	public static long extractDate(long time)
	{
		Calendar c = calendar(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * The same time of day, days calendar days later (daylight saving kept).
	 */
	public static long addDays(long time, int days)
	{
		Calendar c = calendar(time);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	/**
	 * Midnight of the given date; month 1-based.
	 */
	public static long getDate(int year, int month, int day)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day);
		return c.getTimeInMillis();
	}

	/**
	 * Parses a server time. "_" stands for a time the server did not send and gives the current
	 * time of this machine. The parse is strict: a time such as 25:99 or a month 13 is refused.
	 */
	public static Date parseDateTime(String text) throws ParseException
	{
		if ("_".equals(text))
		{
			return new Date();
		}
		SimpleDateFormat format = new SimpleDateFormat(DATETIME_PATTERN);
		format.setLenient(false);
		return format.parse(text);
	}

	public static String format(long time, String pattern)
	{
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	public static int getDay(long time)
	{
		return calendar(time).get(Calendar.DAY_OF_MONTH);
	}

	public static int getMonth(long time)
	{
		return calendar(time).get(Calendar.MONTH) + 1;
	}

	public static int getYear(long time)
	{
		return calendar(time).get(Calendar.YEAR);
	}

	/**
	 * Minutes since midnight of the time's day.
	 */
	public static int getMinuteOfDay(long time)
	{
		Calendar c = calendar(time);
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}
}
