package schedulerstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the scheduling server's data: the reference data (admin.txt, re-read when the
 * file changes, which raises the admin version) and the orders (orders.txt, loaded once and
 * then kept in memory), with the rules that accept or refuse a change of the schedule.
 */
class Schedule
{
	static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** The outcome of a change: a result code, its error text and validation messages. */
	static class Outcome
	{
		final String m_result;
		final String m_error;
		final List<String> m_errors = new ArrayList<String>();
		final List<String> m_warnings = new ArrayList<String>();

		Outcome(String result, String error)
		{
			m_result = result;
			m_error = error;
		}
	}

	private final Path m_adminFile;
	private long m_adminModified;
	private int m_adminVersion;
	private Map<String, List<Map<String, String>>> m_admin;
	final List<Map<String, String>> m_orders;
	private int m_blocks;

	Schedule(Path dataDir) throws IOException
	{
		m_adminFile = dataDir.resolve("admin.txt");
		checkAdminData();
		m_orders = read(dataDir.resolve("orders.txt")).get("orders");
		for (Map<String, String> order : m_orders)
		{
			String start = order.get("start");
			if (start.startsWith("+"))
			{
				// "+days HH:mm" from today
				String[] dayTime = start.substring(1).split(" ");
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(dayTime[0]));
				c.set(Calendar.HOUR_OF_DAY, minutes(dayTime[1]) / 60);
				c.set(Calendar.MINUTE, minutes(dayTime[1]) % 60);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				order.put("start", format(c.getTimeInMillis()));
			}
			order.put("status", start.length() == 0 ? "UNSCHEDULED" : "SCHEDULED");
			order.put("reason", "");
			describe(order);
		}
	}

	/** Reads "[section]" blocks of a header line and tab-separated rows; '#' lines are comments. */
	static Map<String, List<Map<String, String>>> read(Path file) throws IOException
	{
		Map<String, List<Map<String, String>>> sections = new LinkedHashMap<String, List<Map<String, String>>>();
		List<Map<String, String>> rows = null;
		String[] columns = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
		{
			if (line.startsWith("#") || line.isEmpty())
			{
				continue;
			}
			if (line.startsWith("["))
			{
				rows = new ArrayList<Map<String, String>>();
				sections.put(line.substring(1, line.indexOf(']')), rows);
				columns = null;
			}
			else if (columns == null)
			{
				columns = line.split("\t");
			}
			else
			{
				String[] cells = line.split("\t", -1);
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 0; i < columns.length; i++)
				{
					row.put(columns[i], i < cells.length ? cells[i] : "");
				}
				rows.add(row);
			}
		}
		return sections;
	}

	/** Re-reads the reference data when its file changed; each reading raises the admin version. */
	synchronized void checkAdminData() throws IOException
	{
		long modified = Files.getLastModifiedTime(m_adminFile).toMillis();
		if (modified != m_adminModified)
		{
			m_admin = read(m_adminFile);
			m_adminModified = modified;
			m_adminVersion++;
		}
	}

	int getAdminVersion()
	{
		return m_adminVersion;
	}

	List<Map<String, String>> table(String name)
	{
		return m_admin.get(name);
	}

	Map<String, String> find(String table, String column, String value)
	{
		List<Map<String, String>> rows = "orders".equals(table) ? m_orders : table(table);
		for (Map<String, String> row : rows)
		{
			if (value != null && value.equals(row.get(column)))
			{
				return row;
			}
		}
		return null;
	}

	/** Adds the display fields of an order: procedure and modality names, duration. */
	private void describe(Map<String, String> order)
	{
		Map<String, String> procedure = find("procedures", "id", order.get("procedureId"));
		Map<String, String> modality = find("modalities", "id", order.get("modalityId"));
		if (procedure != null)
		{
			order.put("procedureName", procedure.get("name"));
			order.put("duration", procedure.get("duration"));
		}
		order.put("modalityName", modality == null ? "" : modality.get("name"));
	}

	/**
	 * The scheduled orders and blocks starting in the period, then the unscheduled orders whose
	 * procedure the list takes.
	 */
	List<Map<String, String>> ordersFor(long start, long end, Map<String, String> list)
	{
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		List<String> procedures = Arrays.asList(list.get("procedures").split(","));
		for (Map<String, String> order : m_orders)
		{
			boolean unscheduled = "UNSCHEDULED".equals(order.get("status"));
			if (unscheduled ? procedures.contains("*") || procedures.contains(order.get("procedureId"))
					: startOf(order) >= start && startOf(order) < end)
			{
				result.add(order);
			}
		}
		return result;
	}

	/**
	 * Schedules the order (or moves the block) on the modality in the room at the time, for the
	 * forced minutes or else its duration.
	 */
	Outcome schedule(String id, String facility, String room, long time, long forceMinutes, String reason, boolean confirmed)
	{
		Map<String, String> order = find("orders", "id", id);
		if (order == null)
		{
			return new Outcome("ERROR", "Order " + id + " is unknown.");
		}
		Map<String, String> modality = modality(facility, room);
		Outcome refusal = modality == null ? new Outcome("ERROR", "There is no modality in room " + room + ".")
				: check(order, modality, time, forceMinutes > 0 ? forceMinutes : Long.parseLong(order.get("duration")), confirmed);
		if (refusal != null)
		{
			return refusal;
		}
		order.put("start", format(time));
		order.put("modalityId", modality.get("id"));
		order.put("status", "BLOCK".equals(order.get("status")) ? "BLOCK" : "SCHEDULED");
		order.put("reason", reason == null ? "" : reason);
		describe(order);
		return new Outcome("OK", "");
	}

	/**
	 * The refusal of placing the order there, or null when it may be placed. Warnings are
	 * refused only while not confirmed.
	 */
	private Outcome check(Map<String, String> order, Map<String, String> modality, long time, long minutes, boolean confirmed)
	{
		String name = modality.get("name");
		if (!"online".equals(modality.get("status")))
		{
			return new Outcome("ERROR", name + " is " + modality.get("status") + ".");
		}
		if (time < System.currentTimeMillis())
		{
			return new Outcome("NOTCURRENT", "The time lies in the past.");
		}
		if (!"BLOCK".equals(order.get("status")) && !Arrays.asList(modality.get("procedures").split(",")).contains(order.get("procedureId")))
		{
			Outcome errors = new Outcome("VALIDATEERRORS", "");
			errors.m_errors.add(name + " cannot perform " + order.get("procedureName") + ".");
			return errors;
		}
		long end = time + minutes * 60000L;
		for (Map<String, String> other : m_orders)
		{
			boolean overlaps = other != order && !"UNSCHEDULED".equals(other.get("status")) && startOf(other) < end
					&& startOf(other) + Long.parseLong(other.get("duration")) * 60000L > time;
			if (overlaps && modality.get("id").equals(other.get("modalityId")))
			{
				return "BLOCK".equals(other.get("status")) ? new Outcome("BLOCKED", "The time is blocked for " + other.get("name") + ".")
						: new Outcome("OCCUPIED", name + " is occupied at that time.");
			}
			if (overlaps && order.get("patientId") != null && order.get("patientId").equals(other.get("patientId")))
			{
				return new Outcome("DOUBLE", "The patient has another examination at that time.");
			}
		}
		int from = minutes(modality.get("from"));
		int to = minutes(modality.get("to"));
		int minute = minuteOfDay(time);
		if (!confirmed && (minute < from || minute + minutes > to))
		{
			Outcome warnings = new Outcome("VALIDATEWARNINGS", "");
			warnings.m_warnings.add("The time lies outside the operating hours of " + name + " (" + modality.get("from") + "-" + modality.get("to") + ").");
			return warnings;
		}
		return null;
	}

	/**
	 * Takes the order out of the schedule (a block is removed); refused as not current when it
	 * is not scheduled on the given modality any more.
	 */
	Outcome unschedule(String id, String modalityId, String reason)
	{
		Map<String, String> order = find("orders", "id", id);
		if (order == null)
		{
			return new Outcome("ERROR", "Order " + id + " is unknown.");
		}
		if ("UNSCHEDULED".equals(order.get("status")) || !order.get("modalityId").equals(modalityId))
		{
			return new Outcome("NOTCURRENT", "The order is no longer scheduled there.");
		}
		if ("BLOCK".equals(order.get("status")))
		{
			m_orders.remove(order);
		}
		order.put("status", "UNSCHEDULED");
		order.put("start", "");
		order.put("reason", reason == null ? "" : reason);
		return new Outcome("OK", "");
	}

	/** Reserves the time on the modality for a blockable exam. */
	Outcome createBlock(String examId, String facility, String room, long time, long minutes)
	{
		Map<String, String> exam = find("exams", "id", examId);
		if (exam == null || !"true".equals(exam.get("blockable")))
		{
			Outcome errors = new Outcome("VALIDATEERRORS", "");
			errors.m_errors.add("No blocks can be made for exam " + examId + ".");
			return errors;
		}
		Map<String, String> block = new LinkedHashMap<String, String>();
		block.put("id", "B" + (++m_blocks));
		block.put("status", "BLOCK");
		block.put("name", exam.get("name"));
		block.put("procedureName", exam.get("name"));
		block.put("duration", String.valueOf(minutes));
		Map<String, String> modality = modality(facility, room);
		Outcome refusal = modality == null ? new Outcome("ERROR", "There is no modality in room " + room + ".")
				: check(block, modality, time, minutes, true);
		if (refusal != null)
		{
			return refusal;
		}
		block.put("modalityId", modality.get("id"));
		block.put("modalityName", modality.get("name"));
		block.put("start", format(time));
		m_orders.add(block);
		return new Outcome("OK", "");
	}

	private Map<String, String> modality(String facility, String room)
	{
		for (Map<String, String> modality : table("modalities"))
		{
			if (modality.get("facilityId").equals(facility) && modality.get("room").equals(room))
			{
				return modality;
			}
		}
		return null;
	}

	private static long startOf(Map<String, String> order)
	{
		try
		{
			return new SimpleDateFormat(TIME_PATTERN).parse(order.get("start")).getTime();
		}
		catch (java.text.ParseException e)
		{
			return 0;
		}
	}

	static String format(long time)
	{
		return new SimpleDateFormat(TIME_PATTERN).format(new Date(time));
	}

	private static int minutes(String hhmm)
	{
		String[] hm = hhmm.split(":");
		return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
	}

	private static int minuteOfDay(long time)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}
}
