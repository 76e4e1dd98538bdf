package com.hs.erad.client;

import com.hs.erad.model.Order;
import com.hs.erad.model.OrderStatus;
import com.hs.util.DateTimeUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The applet in its host window, as a user runs it: start-up, the facility tree, following an
 * order, dragging it onto the grid, creating a block, the server's pages, and the restart on an
 * admin version change. Needs a display (CI runs it under Xvfb).
 */
class AppletHostTest
{
	static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test)
	{
		if (type.isInstance(c) && test.test(type.cast(c)))
		{
			return type.cast(c);
		}
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0])
		{
			T found = find(child, type, test);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	static ClientGUIPanel panel() throws Exception
	{
		return StandIn.await(() -> ClientGUIApplet.INSTANCE == null ? null : find(ClientGUIApplet.INSTANCE, ClientGUIPanel.class, p -> true));
	}

	static void click(ClientGUIPanel panel, String command) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> find(panel, AbstractButton.class, b -> command.equals(b.getActionCommand())).doClick());
	}

	static void mouse(Component c, int id, Point p)
	{
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void appletRunsItsJobsInTheHostAndRestartsOnAdminChange() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		try (StandIn server = new StandIn("frequency", "500"))
		{
			List<URL> shown = new CopyOnWriteArrayList<URL>();
			AppletHost host = new AppletHost()
			{
				@Override
				public void showDocument(URL url)
				{
					shown.add(url);
					super.showDocument(url);
				}
			};
			DBModel.setInitialized(false);
			// from the loading screen to the built panel, the applet's widgets change on the event thread only
			Set<String> offEventThread = new CopyOnWriteArraySet<String>();
			RepaintManager.setCurrentManager(new RepaintManager()
			{
				@Override
				public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
				{
					if (!SwingUtilities.isEventDispatchThread())
					{
						offEventThread.add(c.getClass().getSimpleName());
					}
					super.addDirtyRegion(c, x, y, w, h);
				}
			});
			SwingUtilities.invokeAndWait(() ->
			{
				try
				{
					host.load(server.page());
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			});
			ClientGUIPanel panel = panel();
			RepaintManager.setCurrentManager(null);
			assertEquals(Set.of(), offEventThread);
			assertEquals(2, DBModel.getInstance().getFacilities().length);
			long tomorrow = DateTimeUtilities.addDays(DateTimeUtilities.extractDate(System.currentTimeMillis()), 1);
			click(panel, "CALENDAR_DAY");
			click(panel, "SHOW_INTERVAL_60");
			SwingUtilities.invokeAndWait(() ->
			{
				panel.m_calendarPanel.setSelectedDate(DateTimeUtilities.getYear(tomorrow), DateTimeUtilities.getMonth(tomorrow), DateTimeUtilities.getDay(tomorrow));
				panel.m_calendarPanel.select();
				// unchecking North Clinic leaves the three modalities of Central Hospital
				Rectangle row = panel.m_tree.getRowBounds(2);
				panel.m_nodeListener.mouseClicked(new MouseEvent(panel.m_tree, MouseEvent.MOUSE_CLICKED, 0, 0, row.x + 5, row.y + 5, 1, false));
			});
			assertEquals(3, panel.m_gridModel.getModalities().size());

			// a click on Kowalski (CT Head) follows it: the CT modalities are highlighted
			Order kowalski = StandIn.await(() -> DBModel.getInstance().getUnscheduledOrders().stream().filter(o -> o.getId().equals("1005")).findFirst().orElse(null));
			SwingUtilities.invokeAndWait(() ->
			{
				panel.m_listModel.clear();
				panel.m_listModel.addElement(kowalski);
				mouse(panel.m_ordersList, MouseEvent.MOUSE_PRESSED, panel.m_ordersList.indexToLocation(0));
				panel.m_filterCheckBox.doClick();
			});
			assertEquals("1005", DBModel.getSelectedOrder().getId());
			assertEquals("[CT 1 (R101), CT 2 (N01)]", panel.m_gridModel.getModalities().toString());
			assertEquals(2, panel.m_gridModel.getSuitability(0));

			// dragged onto CT 1 at 13:00, it is scheduled there
			SwingUtilities.invokeAndWait(() ->
			{
				Point target = SwingUtilities.convertPoint(panel.m_grid, new Point(10, panel.m_controller.logicY2real(13 * 60) + 8), panel.m_ordersList);
				mouse(panel.m_ordersList, MouseEvent.MOUSE_DRAGGED, target);
				mouse(panel.m_ordersList, MouseEvent.MOUSE_RELEASED, target);
			});
			Order scheduled = StandIn.await(() -> panel.m_grid.getOrders().stream().filter(o -> o.getId().equals("1005")).findFirst().orElse(null));
			assertEquals(DateTimeUtilities.addDays(tomorrow, 0) + 13 * 3600000L, scheduled.getScheduledStartTime());

			// the block dialog's block (Emergency CT, CT 1, 08:00 for 60 minutes) shows in the grid
			SwingUtilities.invokeLater(() -> find(panel, AbstractButton.class, b -> "CALENDAR_NEW".equals(b.getActionCommand())).doClick());
			BlockNewPanel dialog = StandIn.await(() -> List.of(Window.getWindows()).stream().filter(w -> w instanceof BlockNewPanel && w.isShowing()).map(w -> (BlockNewPanel) w).findFirst().orElse(null));
			// a time of 25:99 is refused with the dialog's message, and the dialog stays open
			JTextField time = find(dialog, JTextField.class, f -> "08:00".equals(f.getText()));
			SwingUtilities.invokeAndWait(() -> time.setText("25:99"));
			SwingUtilities.invokeLater(() -> find(dialog, AbstractButton.class, b -> "OK".equals(b.getText())).doClick());
			JDialog refusal = StandIn.await(() -> List.of(dialog.getOwnedWindows()).stream().filter(w -> w instanceof JDialog && w.isShowing()).map(w -> (JDialog) w).findFirst().orElse(null));
			assertTrue(find(refusal, JOptionPane.class, p -> true).getMessage().toString().startsWith("Please choose"));
			SwingUtilities.invokeAndWait(() -> find(refusal, AbstractButton.class, b -> "OK".equals(b.getText())).doClick());
			SwingUtilities.invokeAndWait(() -> time.setText("08:00"));
			SwingUtilities.invokeAndWait(() -> find(dialog, AbstractButton.class, b -> "OK".equals(b.getText())).doClick());
			StandIn.await(() -> panel.m_grid.getOrders().stream().anyMatch(o -> o.getStatus() == OrderStatus.BLOCK));

			// following turned off shows the modalities checked before it again, and no others
			SwingUtilities.invokeAndWait(() -> panel.m_filterCheckBox.doClick());
			assertEquals("[CT 1 (R101), MR 1 (R102), US 1 (R103)]", panel.m_gridModel.getModalities().toString());

			SwingUtilities.invokeAndWait(() -> panel.m_filterButton.doClick());
			assertTrue(shown.get(0).toString().endsWith("/scheduler/filter.jsp?cContext="), shown.toString());

			// a change of the reference data restarts the applet once the message is closed
			ClientGUIApplet first = ClientGUIApplet.INSTANCE;
			Files.setLastModifiedTime(server.m_dir.resolve("admin.txt"), FileTime.fromMillis(System.currentTimeMillis() + 60000));
			JDialog message = StandIn.await(() -> List.of(Window.getWindows()).stream().filter(w -> w instanceof JDialog && w.isShowing()).map(w -> (JDialog) w).findFirst().orElse(null));
			// closed with its OK button as a user does, once the updater's thread waits in the message's modal loop
			StandIn.await(() -> Thread.getAllStackTraces().values().stream().anyMatch(s -> s.length > 1 && s[0].getMethodName().startsWith("wait")
					&& List.of(s).stream().anyMatch(f -> "java.awt.WaitDispatchSupport".equals(f.getClassName()) && "enter".equals(f.getMethodName()))));
			SwingUtilities.invokeAndWait(() -> find(message, AbstractButton.class, b -> "OK".equals(b.getText())).doClick());
			StandIn.await(() -> ClientGUIApplet.INSTANCE != first);
			ClientGUIPanel restarted = panel();
			assertTrue(restarted != panel);
			assertTrue(shown.get(shown.size() - 1).getPath().endsWith("/scheduler/index.jsp"));
			// the restarted applet shows the schedule; then it stops, and no answer is left to come
			StandIn.await(() -> restarted.m_grid.getOrders().stream().anyMatch(o -> o.getId().equals("1005")));
			restarted.m_updater.stopMeNow();
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(restarted).dispose());
		}
	}
}
