/*
 * Settings and view state live in static fields shared across the JVM, while the one DBModel
 * instance holds the server's facilities, modalities, procedures, exams and orders. Each list is
 * replaced as a whole by an unmodifiable copy in a volatile field, so a reader on any thread
 * iterates one complete snapshot while a setter swaps in the next. setOrders and setLists tell the
 * registered DBModelListeners of a change. Lookups by id and the order queries are linear scans
 * over the current snapshot, and the reasons and selected modalities are guarded by the class
 * monitor through static synchronized methods.
 */
package com.hs.erad.client;

import com.hs.erad.model.Exam;
import com.hs.erad.model.Facility;
import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.ModelObject;
import com.hs.erad.model.Order;
import com.hs.erad.model.Procedure;
import com.hs.util.DateTimeUtilities;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's data. The statics hold the settings and the view state; being static they
 * outlive an applet restart in the same JVM, so a reloaded page shows the calendar as it was
 * left. The instance holds the lists loaded from the server and the orders of the latest
 * response.
 */
public class DBModel
{
	/** Lock that keeps the worklist names and the selected worklist together. */
	public static final Object LISTS = new Object();

	/**
	 * Created when the class loads; setLists reaches the listeners through it, so static and
	 * instance code share one listener list.
	 */
	private static final DBModel INSTANCE = new DBModel();

	/**
	 * The volatile flags and the server time make a write on one thread visible to reads on
	 * another without a lock.
	 */
	private static volatile boolean m_initialized;
	private static String m_serverBase;
	private static String m_context = "";
	private static String m_userRights;
	private static String m_userID;
	private static String m_adminVersion;
	private static String m_timeFormat = "HH:mm";
	private static String m_dateFormat = "yyyy-MM-dd";
	/**
	 * A LinkedHashSet keeps reasons in the order first added and drops repeats; it is only touched
	 * inside static synchronized methods.
	 */
	private static final Set<String> m_reasons = new LinkedHashSet<String>();
	/**
	 * Replaced as a whole under LISTS; getLists hands out this array itself, not a copy.
	 */
	private static String[] m_lists = new String[0];
	private static String m_selectedList;
	private static volatile boolean m_userAction;
	private static volatile long m_serverTime = System.currentTimeMillis();
	private static int m_calendarMode = 1;
	private static int m_calendarOrder = 1;
	private static int m_calendarScale = 2;
	private static Point m_calendarPoint;
	private static int m_calendarInfoTabIndex;
	private static int m_calendarListTabIndex;
	private static boolean m_calendarInfo = true;
	/**
	 * setCalendarDate sets day, month and year together; until then the day is -1 and month and
	 * year are 0.
	 */
	private static int m_calendarDay = -1;
	private static int m_calendarMonth;
	private static int m_calendarYear;
	/**
	 * Only touched inside static synchronized methods; getSelectedModalities returns a copy so
	 * callers can iterate without holding the lock.
	 */
	private static final List<ModelObject> m_selectedModalities = new ArrayList<ModelObject>();
	private static Order m_selectedOrder;
	private static boolean m_followOrder;

	/**
	 * Each holds an unmodifiable snapshot from listOf, so getModalities can hand out the list
	 * itself and no caller can change it.
	 */
	private volatile List<Facility> m_facilities = List.of();
	private volatile List<ModalityInterface> m_modalities = List.of();
	private volatile List<Procedure> m_procedures = List.of();
	private volatile List<Exam> m_exams = List.of();
	private volatile List<Order> m_orders = List.of();
	/**
	 * A CopyOnWriteArrayList lets setOrders and setLists iterate without locking while listeners
	 * are added; each notification loop sees the listeners present when it began.
	 */
	private final List<DBModelListener> m_listeners = new CopyOnWriteArrayList<DBModelListener>();

	public static DBModel getInstance()
	{
		return INSTANCE;
	}

	/** True once the lists were loaded; a restart with this set skips loading them. */
	public static boolean isInitialized()
	{
		return m_initialized;
	}

	public static void setInitialized(boolean initialized)
	{
		m_initialized = initialized;
	}

	public static String getServerBase()
	{
		return m_serverBase;
	}

	public static void setServerBase(String serverBase)
	{
		m_serverBase = serverBase;
	}

	public static String getContext()
	{
		return m_context;
	}

	public static void setContext(String context)
	{
		m_context = context;
	}

	public static void setUserRights(String userRights)
	{
		m_userRights = userRights;
	}

	public static String getUserID()
	{
		return m_userID;
	}

	public static void setUserID(String userID)
	{
		m_userID = userID;
	}

	public static String getAdminVersion()
	{
		return m_adminVersion;
	}

	public static void setAdminVersion(String adminVersion)
	{
		m_adminVersion = adminVersion;
	}

	public static String getTimeFormat()
	{
		return m_timeFormat;
	}

	public static void setTimeFormat(String timeFormat)
	{
		m_timeFormat = timeFormat;
	}

	public static String getDateFormat()
	{
		return m_dateFormat;
	}

	public static void setDateFormat(String dateFormat)
	{
		m_dateFormat = dateFormat;
	}

	/** Adds the reasons a user can give for a change of the schedule. */
	public static synchronized void addReasons(String[] reasons)
	{
		for (String reason : reasons)
		{
			// Each entry is trimmed before the blank check and the add, so " Late " and "Late" are
			// stored once as "Late", and an all-space entry is skipped.
			if (reason.trim().length() > 0)
			{
				m_reasons.add(reason.trim());
			}
		}
	}

	public static synchronized String[] getReasons()
	{
		return m_reasons.toArray(new String[0]);
	}

	/**
	 * Stores the worklist names and selects the one at the index; the listeners hear of a change
	 * of the selected list.
	 */
	public static void setLists(String[] names, String selectedIndex)
	{
		String old;
		synchronized (LISTS)
		{
			old = m_selectedList;
			m_lists = names;
			// A null index selects the first name. With names {A, B}, "1" selects B, while "2" or
			// "-1" leaves no selected list, as does a null index with no names.
			int index = selectedIndex == null ? 0 : Integer.parseInt(selectedIndex.trim());
			m_selectedList = index >= 0 && index < names.length ? names[index] : null;
		}
		// Listeners are called after LISTS is released, and only when a list is selected and
		// differs from the previous one, so a change to no selection notifies nobody.
		if (m_selectedList != null && !m_selectedList.equals(old))
		{
			for (DBModelListener listener : INSTANCE.m_listeners)
			{
				listener.selectedListChanged();
			}
		}
	}

	public static String[] getLists()
	{
		return m_lists;
	}

	public static String getSelectedList()
	{
		return m_selectedList;
	}

	/** Notes a user action, to be told to the server with the next orders request. */
	public static void registerUserAction()
	{
		// Set here and cleared by resetLastAccess; hadUserAction reports it in between.
		m_userAction = true;
	}

	public static boolean hadUserAction()
	{
		return m_userAction;
	}

	/** The server has been reached: the noted user action is told. */
	public static void resetLastAccess()
	{
		m_userAction = false;
	}

	public static long getServerTime()
	{
		return m_serverTime;
	}

	public static void setServerTime(long serverTime)
	{
		m_serverTime = serverTime;
	}

	public static int getCalendarMode()
	{
		return m_calendarMode;
	}

	public static void setCalendarMode(int mode)
	{
		m_calendarMode = mode;
	}

	public static int getCalendarOrder()
	{
		return m_calendarOrder;
	}

	public static void setCalendarOrder(int order)
	{
		m_calendarOrder = order;
	}

	public static int getCalendarScale()
	{
		return m_calendarScale;
	}

	public static void setCalendarScale(int scale)
	{
		m_calendarScale = scale;
	}

	public static Point getCalendarPoint()
	{
		return m_calendarPoint;
	}

	public static void setCalendarPoint(Point point)
	{
		m_calendarPoint = point;
	}

	public static int getCalendarInfoTabIndex()
	{
		return m_calendarInfoTabIndex;
	}

	public static void setCalendarInfoTabIndex(int index)
	{
		m_calendarInfoTabIndex = index;
	}

	public static int getCalendarListTabIndex()
	{
		return m_calendarListTabIndex;
	}

	public static void setCalendarListTabIndex(int index)
	{
		m_calendarListTabIndex = index;
	}

	public static boolean isCalendarInfo()
	{
		return m_calendarInfo;
	}

	public static void setCalendarInfo(boolean shown)
	{
		m_calendarInfo = shown;
	}

	/** The selected calendar day; -1 when none was selected yet. */
	public static int getCalendarDay()
	{
		return m_calendarDay;
	}

	public static int getCalendarMonth()
	{
		return m_calendarMonth;
	}

	public static int getCalendarYear()
	{
		return m_calendarYear;
	}

	public static void setCalendarDate(long date)
	{
		// The three parts come from DateTimeUtilities, and BlockNewPanel turns them back into a
		// date with DateTimeUtilities.getDate.
		m_calendarYear = DateTimeUtilities.getYear(date);
		m_calendarMonth = DateTimeUtilities.getMonth(date);
		m_calendarDay = DateTimeUtilities.getDay(date);
	}

	public static synchronized void cleanSelectedModalities()
	{
		m_selectedModalities.clear();
	}

	public static synchronized void addSelectedModality(ModelObject modality)
	{
		m_selectedModalities.add(modality);
	}

	public static synchronized List getSelectedModalities()
	{
		return new ArrayList<ModelObject>(m_selectedModalities);
	}

	public static Order getSelectedOrder()
	{
		return m_selectedOrder;
	}

	public static void setSelectedOrder(Order order)
	{
		m_selectedOrder = order;
	}

	public static boolean getFollowOrder()
	{
		return m_followOrder;
	}

	public static void setFollowOrder(boolean follow)
	{
		m_followOrder = follow;
	}

	private static <T> List<T> listOf(Collection<T> values)
	{
		// A null collection gives an empty list; otherwise List.copyOf makes an unmodifiable copy,
		// so later changes to the argument don't reach the model, and a null element throws
		// NullPointerException.
		return values == null ? List.<T>of() : List.copyOf(values);
	}

	public void setFacilities(Collection<Facility> facilities)
	{
		m_facilities = listOf(facilities);
	}

	public void setModalities(Collection<ModalityInterface> modalities)
	{
		m_modalities = listOf(modalities);
	}

	public void setProcedures(Collection<Procedure> procedures)
	{
		m_procedures = listOf(procedures);
	}

	public void setExams(Collection<Exam> exams)
	{
		m_exams = listOf(exams);
	}

	public Facility[] getFacilities()
	{
		// A new array on each call, so callers may change it freely.
		return m_facilities.toArray(new Facility[0]);
	}

	public List<ModalityInterface> getModalities()
	{
		return m_modalities;
	}

	public List<ModalityInterface> getModalitiesForFacility(Facility facility)
	{
		List<ModalityInterface> result = new ArrayList<ModalityInterface>();
		for (ModalityInterface modality : m_modalities)
		{
			// The modality's facility id goes through String.valueOf and is compared as text with
			// the facility's id; the result is a new list, empty when nothing matches.
			if (facility.getId().equals(String.valueOf(modality.getFacilityId())))
			{
				result.add(modality);
			}
		}
		return result;
	}

	/** The modalities that can perform the procedure; empty for none. */
	public ModalityInterface[] getModalitiesByProcedure(Procedure procedure)
	{
		List<ModalityInterface> result = new ArrayList<ModalityInterface>();
		for (ModalityInterface modality : m_modalities)
		{
			if (modality.canPerform(procedure))
			{
				result.add(modality);
			}
		}
		return result.toArray(new ModalityInterface[0]);
	}

	/**
	 * The first modality with an equal id wins, and null means none. Communicator's Order builder
	 * resolves each row's modalityId and procedureId with this method and getProcedure, so those
	 * lists must be loaded before orders are built, or the orders get null.
	 */
	public ModalityInterface getModality(String id)
	{
		for (ModalityInterface modality : m_modalities)
		{
			if (modality.getId().equals(id))
			{
				return modality;
			}
		}
		return null;
	}

	public Procedure getProcedure(String id)
	{
		for (Procedure procedure : m_procedures)
		{
			if (procedure.getId().equals(id))
			{
				return procedure;
			}
		}
		return null;
	}

	public List<Exam> getBlockableExamsList()
	{
		List<Exam> result = new ArrayList<Exam>();
		for (Exam exam : m_exams)
		{
			if (exam.isBlockable())
			{
				result.add(exam);
			}
		}
		return result;
	}

	/**
	 * Replaces the orders by those of a server response and tells the listeners.
	 */
	public void setOrders(Collection<Order> orders)
	{
		// The snapshot is swapped before the listeners run, so each modelChanged call reads the
		// new orders.
		m_orders = listOf(orders);
		for (DBModelListener listener : m_listeners)
		{
			listener.modelChanged();
		}
	}

	/**
	 * The scheduled orders that start in the days from fromDate on, on one of the modalities.
	 */
	public Collection<Order> getOrdersFor(long fromDate, int days, Collection<ModalityInterface> modalities)
	{
		// The window runs from fromDate inclusive to end exclusive, so an order starting exactly
		// at addDays(fromDate, days) is left out; a modality matches when the collection contains
		// it by equals.
		long end = DateTimeUtilities.addDays(fromDate, days);
		List<Order> result = new ArrayList<Order>();
		for (Order order : m_orders)
		{
			long start = order.getScheduledStartTime();
			if (!order.isUnscheduled() && start >= fromDate && start < end && modalities.contains(order.getModality()))
			{
				result.add(order);
			}
		}
		return result;
	}

	public Collection<Order> getUnscheduledOrders()
	{
		List<Order> result = new ArrayList<Order>();
		for (Order order : m_orders)
		{
			if (order.isUnscheduled())
			{
				result.add(order);
			}
		}
		return result;
	}

	public void addModelListener(DBModelListener listener)
	{
		// Listeners are appended as given, so adding the same one twice makes it notified twice.
		m_listeners.add(listener);
	}
}
