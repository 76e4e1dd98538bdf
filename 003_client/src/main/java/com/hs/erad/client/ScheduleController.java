package com.hs.erad.client;

import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.Order;
import com.hs.swingx.SnapProvider;
import com.hs.swingx.calendar.DateSelectionListener;
import com.hs.swingx.calendar.LocaleStateListener;
import com.hs.util.StringUtilities;

import java.awt.Point;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the schedule grid: the calendar's date selection and the toolbar's view changes, the
 * drops of orders, and the server's results and warnings.
 */
public class ScheduleController implements ResultListener, WarningsListener, DBModelListener, LocaleStateListener, DateSelectionListener
{
	/** Texts shown for the results that refuse a change of the schedule without text of their own. */
	private static final Map<String, String> REFUSALS = Map.of(
			ScheduleModelUpdater.STATUS_OCCUPIED, "The time slot is already occupied.",
			ScheduleModelUpdater.STATUS_NOTCURRENT, "The order is no longer as shown; the calendar is refreshed.",
			ScheduleModelUpdater.STATUS_BLOCKED, "The time slot is blocked.",
			ScheduleModelUpdater.STATUS_DOUBLE, "The patient already has an examination at that time.");

	/** Snaps a height in the grid down to the start of its time slot, while snapping is on. */
	final SnapProvider m_snapProvider = y -> this.m_snapToGrid ? y - Math.floorMod(y, this.m_model.getRowHeight()) : y;
	final OrderDragController orderDragController = new OrderDragController(this);

	private ScheduleModelUpdater m_updater;
	private ScheduleGridModel m_model;
	private ScheduleGrid m_grid;
	private ClientGUIPanel m_parent;
	private boolean m_snapToGrid;

	public OrderDragController getDragController()
	{
		return orderDragController;
	}

	public int logicY2real(int minutes)
	{
		return m_model.logicY2real(minutes);
	}

	public void setUpdater(ScheduleModelUpdater updater)
	{
		m_updater = updater;
	}

	public void setModel(ScheduleGridModel model)
	{
		m_model = model;
	}

	public ScheduleGridModel getModel()
	{
		return m_model;
	}

	/**
	 * The grid's presses select and drag its orders.
	 */
	public void setGrid(ScheduleGrid grid)
	{
		m_grid = grid;
		grid.setController(this);
		grid.addMouseListener(orderDragController);
		grid.addMouseMotionListener(orderDragController);
	}

	ScheduleGrid getGrid()
	{
		return m_grid;
	}

	public void setSnapToGrid(boolean snap)
	{
		m_snapToGrid = snap;
	}

	public void setParentPanel(ClientGUIPanel parent)
	{
		m_parent = parent;
	}

	/** The orders shown in the grid. */
	public void setOrders(Collection<Order> orders)
	{
		m_grid.setOrders(orders);
	}

	public void changeCalendarMode(int mode)
	{
		m_model.setMode(mode);
		DBModel.setCalendarMode(mode);
		requestOrders();
	}

	public void changeCalendarOrder(int order)
	{
		m_model.setOrder(order);
		DBModel.setCalendarOrder(order);
	}

	public void changeCalendarMinutesScale(int scale)
	{
		m_model.setScale(scale);
		DBModel.setCalendarScale(scale);
	}

	/**
	 * Shows the dates around the selected one, with the orders known for them, and asks the
	 * server for those dates at once.
	 */
	public void dateSelected(long date)
	{
		m_model.setSelectedDate(date);
		DBModel.setCalendarDate(date);
		setOrders(DBModel.getInstance().getOrdersFor(m_model.getFirstDate(), m_model.getDatesCount(), m_model.getModalities()));
		requestOrders();
	}

	private void requestOrders()
	{
		DBModel.registerUserAction();
		m_updater.getOrdersForced(m_model.getFirstDate(), m_model.getDatesCount());
	}

	public void localeChanged(Locale locale)
	{
		m_model.setLocale(locale);
	}

	/** A press in the grid selects the order there, or none. */
	void orderPressed(Order order)
	{
		m_grid.setSelectedShape(order);
		m_parent.showOrderInformation(m_grid, order);
	}

	/**
	 * Schedules the order at the point of the grid: the column gives date and modality, the
	 * height the time. A scheduled order is moved, with a reason.
	 */
	public void doDrop(Order order, Point p)
	{
		int column = p.x / m_model.getColumnWidth();
		if (column < 0 || column >= m_model.getColumnCount() || p.y < 0)
		{
			return;
		}
		ModalityInterface modality = m_model.getColumnModality(column);
		long time = m_model.getTime(column, m_model.getFromHour() * 60 + m_model.real2logic(m_snapProvider.snap(p.y)));
		String reason = order.isUnscheduled() ? "" : askReason();
		if (reason != null)
		{
			DBModel.registerUserAction();
			m_updater.rescheduleOrder(order.getId(), modality.getFacilityId(), modality.getRoom(), time, 0, reason);
		}
	}

	/** Takes a scheduled order or block out of the schedule, with a reason. */
	void unscheduleOrder(Order order)
	{
		String reason = order.getModality() == null ? null : askReason();
		if (reason != null)
		{
			DBModel.registerUserAction();
			m_updater.unscheduleOrder(order.getId(), Long.parseLong(order.getModality().getId()), reason);
		}
	}

	/** The reason the user picks; "" when the server gave none to pick; null when cancelled. */
	private String askReason()
	{
		String[] reasons = DBModel.getReasons();
		if (reasons.length == 0)
		{
			return "";
		}
		return (String) JOptionPane.showInputDialog(m_parent, "Reason for the change:", "Reason",
				JOptionPane.QUESTION_MESSAGE, null, reasons, reasons[0]);
	}

	/**
	 * Stores the response's orders (a reload asks again instead), refreshes the worklists when
	 * they changed, and tells a refusal.
	 */
	public void resultsReady(long serverTime, String result, Collection table, boolean listsChanged, boolean reload)
	{
		DBModel.setServerTime(serverTime);
		String refusal = result == null ? null : REFUSALS.get(result.toUpperCase());
		String error = m_updater.m_resultError;
		SwingUtilities.invokeLater(() ->
		{
			// a panel still being built fills its worklists itself
			if (listsChanged && m_parent != null && m_parent.m_selectedListCombo != null)
			{
				m_parent.updateLists();
			}
			if (reload)
			{
				m_updater.getOrdersForced(m_model.getFirstDate(), m_model.getDatesCount());
			}
			else if (table != null)
			{
				DBModel.getInstance().setOrders(table);
			}
			if (refusal != null)
			{
				JOptionPane.showMessageDialog(m_parent, StringUtilities.isNull(error) ? refusal : error, result, JOptionPane.WARNING_MESSAGE);
			}
		});
	}

	/** A failed request changes nothing shown; the updater registered the failure. */
	public void asyncResultsReady(long serverTime, String result, Collection table)
	{
	}

	/**
	 * Asks whether to go on despite the warnings; if so, the change is sent again, confirmed.
	 */
	public boolean warn(List<String> warnings)
	{
		boolean goOn = JOptionPane.showConfirmDialog(m_parent, StringUtilities.join(warnings) + "\n\nGo on anyway?", "Warnings",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
		if (goOn)
		{
			m_updater.resubmitLastAction();
		}
		return goOn;
	}

	public void error(List<String> errors)
	{
		error(StringUtilities.join(errors));
	}

	public void error(String message)
	{
		JOptionPane.showMessageDialog(m_parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/** Shows the orders known for the grid's dates and modalities. */
	public void modelChanged()
	{
		setOrders(DBModel.getInstance().getOrdersFor(m_model.getFirstDate(), m_model.getDatesCount(), m_model.getModalities()));
	}

	/** The panel shows the selected worklist itself. */
	public void selectedListChanged()
	{
	}
}
