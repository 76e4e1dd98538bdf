/*
 * End-to-end tests that drive ScheduleModelUpdater, ScheduleController and ScheduleGridModel over
 * HTTP against a StandIn server. One shared server is started for the class, and a fresh updater
 * is built before each test. Each updater has its polls stopped, has run its startup request and
 * reports to a new Recorder. The test thread reads the Recorder's event queue in order with
 * next(), while results that arrive later on other threads are polled with StandIn.await. DBModel
 * is a static singleton shared by all tests. Tests that need other server settings start their own
 * StandIn in try-with-resources.
 */
package com.hs.erad.client;

import com.hs.erad.LocalizedHandler;
import com.hs.erad.model.Order;
import com.hs.util.DateTimeUtilities;
import com.hs.util.PatientNameFormatter;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scheduling jobs, run through the updater, the controller and the grid model against the
 * server stand-in, without a window.
 */
class ScheduleJobsTest
{
	/**
	 * Shared by every test: changes one test makes on it, such as a new block or a moved order,
	 * remain for the tests that run after it.
	 */
	static StandIn s_server;
	/**
	 * Start of today's date plus one day. Times on this day lie in the future, while the test at
	 * TOMORROW minus 2 days expects a NOTCURRENT refusal.
	 */
	static final long TOMORROW = DateTimeUtilities.addDays(DateTimeUtilities.extractDate(System.currentTimeMillis()), 1);
	Recorder m_rec;
	ScheduleModelUpdater m_updater;

	/** Records what the updater tells the user and the page; confirms warnings when asked to. */
	class Recorder implements ResultListener, WarningsListener, Dispatcher
	{
		/**
		 * Callbacks may come from the updater's threads, so events go into a blocking queue. For
		 * the same reason m_table is volatile: a callback thread writes it and the test thread
		 * reads it.
		 */
		final BlockingQueue<String> m_events = new LinkedBlockingQueue<String>();
		volatile Collection<Order> m_table;
		boolean m_confirm;

		public void resultsReady(long serverTime, String result, Collection table, boolean listsChanged, boolean reload)
		{
			m_table = table;
			m_events.add("result " + result + (reload ? " reload" : ""));
		}

		public void asyncResultsReady(long serverTime, String result, Collection table)
		{
			m_events.add("async");
		}

		/**
		 * When confirming, the last action is resubmitted before true is returned. The test then
		 * expects both an OK and a VALIDATEWARNINGS result, in either order.
		 */
		public boolean warn(List<String> warnings)
		{
			m_events.add("warn " + warnings);
			if (m_confirm)
			{
				m_updater.resubmitLastAction();
			}
			return m_confirm;
		}

		public void error(List<String> errors)
		{
			m_events.add("errors " + errors);
		}

		public void error(String message)
		{
			m_events.add("error " + message);
		}

		public void redirectTo(String url)
		{
			m_events.add("redirect " + url);
		}

		public String getParameter(String key)
		{
			// Map.of rejects null values, so m_base must be set before the updater asks for any
			// parameter. Keys not listed here give null.
			return Map.of("cServerBase", m_base, "cUserID", "scheduler", "cAdminVersion", "1").get(key);
		}

		String m_base;

		String next() throws InterruptedException
		{
			// Waits up to 10 seconds and returns null on timeout, so a missing event fails the
			// assertEquals instead of hanging.
			return m_events.poll(10, TimeUnit.SECONDS);
		}

		Order order(String id)
		{
			// Needs m_table to be set; callers that may run before any result check m_table !=
			// null first, as at the poll test's await.
			return m_table.stream().filter(o -> o.getId().equals(id)).findFirst().orElse(null);
		}
	}

	/** An updater on the server, with its polls stopped, reporting to a new recorder. */
	ScheduleModelUpdater updater(StandIn server) throws Exception
	{
		m_rec = new Recorder();
		m_rec.m_base = server.page().toString().replace("/scheduler/index.jsp", "");
		ScheduleModelUpdater updater = new ScheduleModelUpdater(new Communicator(server.page(), "getconfig.jsp?cFileName=properties.config"), m_rec);
		// Polling is stopped so that only explicit calls produce events, which keeps the exact
		// event sequences the tests read predictable.
		updater.stopMeNow();
		updater.setResultListener(m_rec);
		updater.setWarningListener(m_rec);
		updater.setPeriod(TOMORROW, 1);
		return updater;
	}

	static long at(long day, int hour, int minute)
	{
		// Keeps the day's date, seconds and milliseconds and replaces only hour and minute in the
		// default time zone, e.g. at(TOMORROW, 9, 15) is 09:15 on that day.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTimeInMillis();
	}

	static List<String> names(Collection<? extends Object> objects)
	{
		List<String> names = new ArrayList<String>();
		objects.forEach(o -> names.add(o.toString()));
		return names;
	}

	@BeforeAll
	static void startServer() throws Exception
	{
		s_server = new StandIn();
		// Runs once per class, so the first doStartupRequest loads DBModel from this server and
		// not from state left by other test classes.
		DBModel.setInitialized(false);
	}

	@AfterAll
	static void stopServer()
	{
		s_server.close();
	}

	@BeforeEach
	void startUp() throws Exception
	{
		m_updater = updater(s_server);
		// startupLoadsTheListsTextsAndFormats reads DBModel right after this, so it relies on the
		// startup data being in place when the call returns.
		m_updater.doStartupRequest();
	}

	@Test
	void startupLoadsTheListsTextsAndFormats()
	{
		DBModel model = DBModel.getInstance();
		assertEquals(List.of("Central Hospital", "North Clinic"), names(List.of(model.getFacilities())));
		assertEquals(List.of("CT 1 (R101)", "MR 1 (R102)", "US 1 (R103)"), names(model.getModalitiesForFacility(model.getFacilities()[0])));
		assertEquals(List.of("CT 1 (R101)", "CT 2 (N01)"), names(List.of(model.getModalitiesByProcedure(model.getProcedure("2")))));
		assertEquals(List.of("Emergency CT", "MR Research"), names(model.getBlockableExamsList()));
		assertEquals("Patient request", DBModel.getReasons()[0]);
		assertEquals("dd.MM.yyyy", DBModel.getDateFormat());
		assertEquals("Miller, Anna Maria", PatientNameFormatter.formatLong("Miller^Anna^Maria"));
		// Texts are loaded explicitly for the key before the lookup; the startup request alone is
		// not relied on for them.
		LocalizedHandler.load(DBModel.getServerBase(), new String[] { "CALENDAR_APPLET_WORKWEEK" });
		assertEquals("Work week", LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_WORKWEEK"));
	}

	/** A controller on a grid of all modalities, getting the updater's results. */
	ScheduleController controller()
	{
		ScheduleController controller = new ScheduleController();
		ScheduleGridModel model = new ScheduleGridModel(Locale.GERMANY, DBModel.getInstance().getModalities(), 1, 1, 0, 24, 2);
		controller.setModel(model);
		controller.setGrid(new ScheduleGrid(model));
		controller.setUpdater(m_updater);
		controller.setSnapToGrid(true);
		// From here on, results go to the controller instead of the Recorder, so tests using
		// controller() wait on the grid and not on m_rec.next().
		m_updater.setResultListener(controller);
		DBModel.getInstance().addModelListener(controller);
		return controller;
	}

	static Order shown(ScheduleController controller, String id) throws Exception
	{
		// Polls the grid every 50 ms until an order with the id appears, failing after about 15
		// seconds.
		return StandIn.await(() -> controller.getGrid().getOrders().stream().filter(o -> o.getId().equals(id)).findFirst().orElse(null));
	}

	@Test
	void calendarShowsTheServersOrdersOfThePeriodAndView() throws Exception
	{
		ScheduleController controller = controller();
		ScheduleGridModel model = controller.getModel();
		controller.dateSelected(TOMORROW);
		assertEquals(at(TOMORROW, 9, 0), shown(controller, "1001").getScheduledStartTime());
		controller.changeCalendarMode(3);
		// In mode 3 the test expects a Monday-based week of 7 dates. 35 columns over 7 dates means
		// five modalities per date, and columns 0 and 4 sharing a date shows that modalities run
		// inside each date.
		assertEquals(7, model.getDatesCount());
		assertEquals("Mon", DateTimeUtilities.format(model.getFirstDate(), "EEE"));
		assertEquals(35, model.getColumnCount());
		assertEquals(model.getColumnDate(0), model.getColumnDate(4));
		// After order 2 the layout flips: dates run inside each modality, so column 6 has column
		// 0's modality on the first date plus 6 days.
		controller.changeCalendarOrder(2);
		assertEquals(model.getColumnModality(0), model.getColumnModality(6));
		assertEquals(DateTimeUtilities.addDays(model.getFirstDate(), 6), model.getColumnDate(6));
		controller.changeCalendarMinutesScale(4);
		assertEquals(96, model.getRowCount());
		// The calendar mode is kept statically in DBModel, so it outlasts this test.
		assertEquals(3, DBModel.getCalendarMode());
	}

	@Test
	void droppedOrderIsScheduledInItsColumnAtItsTime() throws Exception
	{
		ScheduleController controller = controller();
		controller.dateSelected(TOMORROW);
		Order order = StandIn.await(() -> DBModel.getInstance().getUnscheduledOrders().stream().filter(o -> o.getId().equals("1005")).findFirst().orElse(null));
		// An empty invokeAndWait returns only after the event queue has run everything queued
		// before it, including the grid's update with the new orders.
		SwingUtilities.invokeAndWait(() -> {}); // the grid has heard of the orders too
		ScheduleGridModel model = controller.getModel();
		int column = model.getColumn(TOMORROW, DBModel.getInstance().getModality("21"));
		// x is 5 pixels inside the column's left edge. y is 3 pixels below the row for 13 * 60 =
		// 780 minutes, so with snap-to-grid the drop is expected at exactly 13:00.
		controller.doDrop(order, new Point(column * model.getColumnWidth() + 5, model.logicY2real(13 * 60) + 3));
		Order dropped = StandIn.await(() -> controller.getGrid().getOrders().stream()
				.filter(o -> o.getId().equals("1005") && o.getScheduledStartTime() == at(TOMORROW, 13, 0)).findFirst().orElse(null));
		assertEquals("21", dropped.getModality().getId());
	}

	@Test
	void refusalsWarningsAndErrorsReachTheUser() throws Exception
	{
		// Each change is expected to be refused with its own result. An overlap on R101 gives
		// OCCUPIED, and a time two days ago gives NOTCURRENT.
		m_updater.rescheduleOrder("1007", 1, "R101", at(TOMORROW, 9, 15), 0, "");
		assertEquals("result OCCUPIED", m_rec.next());
		m_updater.rescheduleOrder("1007", 1, "R101", at(DateTimeUtilities.addDays(TOMORROW, -2), 10, 0), 0, "");
		assertEquals("result NOTCURRENT", m_rec.next());
		m_updater.rescheduleOrder("1007", 1, "R102", at(TOMORROW, 10, 0), 0, "");
		// Validation errors and server error texts reach the user as their own event before the
		// result event.
		assertEquals("errors [MR 1 cannot perform CT Abdomen.]", m_rec.next());
		assertEquals("result VALIDATEERRORS", m_rec.next());
		m_updater.rescheduleOrder("1009", 2, "N02", at(TOMORROW, 10, 0), 0, "");
		assertEquals("error X-Ray 2 is offline.", m_rec.next());
		assertEquals("result ERROR", m_rec.next());
		m_updater.rescheduleOrder("1008", 1, "R103", at(TOMORROW, 9, 0), 0, "");
		assertEquals("result DOUBLE", m_rec.next());
		m_rec.m_confirm = true;
		m_updater.rescheduleOrder("1007", 1, "R101", at(TOMORROW, 18, 45), 0, "");
		assertEquals("warn [The time lies outside the operating hours of CT 1 (07:00-19:00).]", m_rec.next());
		assertEquals(Set.of("result OK", "result VALIDATEWARNINGS"), Set.of(m_rec.next(), m_rec.next()));
		// The two results may come in either order, so this waits until the table shows 1007
		// scheduled before unscheduling it.
		StandIn.await(() -> m_rec.order("1007") != null && !m_rec.order("1007").isUnscheduled());
		m_updater.unscheduleOrder("1007", 11, "Patient request");
		assertEquals("result OK", m_rec.next());
		assertEquals("Patient request", m_rec.order("1007").get("reason"));
		assertTrue(m_rec.order("1007").isUnscheduled());
	}

	@Test
	void createdBlockIsShownAndBlocksItsTime() throws Exception
	{
		m_updater.createBlock(new HashMap<String, Object>(Map.of("devprocID", "102", "cFacility", 1, "cRoom", "R102", "cTime", at(TOMORROW, 14, 0), "cDuration", 60)));
		assertEquals("result OK", m_rec.next());
		Order block = m_rec.m_table.stream().filter(o -> o.get("name").equals("MR Research")).findFirst().get();
		assertEquals(at(TOMORROW, 14, 0), block.getScheduledStartTime());
		// 14:30 lies inside the new block's 14:00 to 15:00 span on the same room, so the move is
		// refused as BLOCKED.
		m_updater.rescheduleOrder("1006", 1, "R102", at(TOMORROW, 14, 30), 0, "");
		assertEquals("result BLOCKED", m_rec.next());
	}

	@Test
	void worklistChangeReloadsTheOrders() throws Exception
	{
		m_updater.submitChangeList("MR orders");
		assertEquals("result OK reload", m_rec.next());
		assertEquals("MR orders", DBModel.getSelectedList());
		assertEquals(List.of("1006"), m_rec.m_table.stream().map(Order::getId).toList());
		// Returns to "All orders", since DBModel keeps the selected list statically after this
		// test ends.
		m_updater.submitChangeList("All orders");
		assertEquals("result OK reload", m_rec.next());
	}

	@Test
	void pollShowsChangesMadeOnTheServer() throws Exception
	{
		// Own server with a 200 ms poll interval, which StandIn writes into the copied
		// properties.config.
		try (StandIn server = new StandIn("frequency", "200"))
		{
			m_updater = updater(server);
			m_updater.submitGetFacilitiesJob();
			Communicator other = new Communicator(server.page(), "getconfig.jsp?cFileName=properties.config");
			// A second client schedules 1006 directly through the schedule page, so m_updater's
			// own lists only learn of it through a poll.
			assertEquals("OK", other.request(other.getSchedulePage(m_rec.m_base, "1006", 1, "R102", at(TOMORROW, 15, 0), 0, 0, 0, "", "")).getResultArea());
			ScheduleModelUpdater poller = new ScheduleModelUpdater(other, m_rec);
			poller.setResultListener(m_rec);
			poller.setPeriod(TOMORROW, 1);
			poller.doStartupRequest();
			StandIn.await(() -> m_rec.m_table != null && m_rec.order("1006") != null && !m_rec.order("1006").isUnscheduled());
			// The poller is stopped before the server closes, so it does not keep requesting from
			// a stopped server.
			poller.stopMeNow();
			assertEquals(at(TOMORROW, 15, 0), m_rec.order("1006").getScheduledStartTime());
		}
	}

	@Test
	void endedSessionSendsTheUserToTheLogoutPage() throws Exception
	{
		// With "sessionIdlePolls" at 0, the test expects the first orders request to redirect
		// instead of returning orders.
		try (StandIn server = new StandIn("sessionIdlePolls", "0"))
		{
			m_updater = updater(server);
			m_updater.submitGetFacilitiesJob();
			m_updater.getOrders(0, 0);
			assertEquals("redirect " + m_rec.m_base + "/scheduler/logout.jsp", m_rec.next());
			// The redirect is the only event: no result or error is reported with it.
			assertTrue(m_rec.m_events.isEmpty());
		}
	}
}
