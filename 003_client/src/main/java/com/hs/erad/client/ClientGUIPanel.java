/*
 * Builds the scheduling screen: a toolbar on top, an order and patient information tab pane split
 * beside a time grid, and on the east a month calendar over tabs holding a facility and modality
 * check tree and a list of unscheduled orders. The constructor creates a ScheduleController and a
 * grid model and registers the controller as the updater's result and warning listener.
 * createAndShowGUI then builds the parts in an order later steps depend on, since the orders panel
 * reads the grid and the tree built before it. Ticking tree nodes goes through selectNode, which
 * cascades states and mirrors checked modalities into DBModel, while changeModalitiesList turns
 * the checked modalities into grid columns and reloads their orders. Toolbar buttons, the
 * follow-order check box and list clicks lead into the controller or performFollowOrder, and view
 * settings such as tab indexes, mode and scroll point are read from and written to DBModel's
 * static accessors.
 */
package com.hs.erad.client;

import com.hs.erad.LocalizedHandler;
import com.hs.erad.model.Facility;
import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.ModelObject;
import com.hs.erad.model.Order;
import com.hs.erad.model.Patient;
import com.hs.swingx.JGrid;
import com.hs.swingx.ResizablePanel;
import com.hs.swingx.calendar.JCalendar;
import com.hs.swingx.grid.JGridHeader;
import com.hs.swingx.table.CheckNode;
import com.hs.swingx.table.CheckRenderer;
import com.hs.util.DateTimeUtilities;
import com.hs.util.PatientNameFormatter;
import com.hs.util.ThreeStateBoolean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Acts as the ActionListener for every button made by makeNavigationButton; the unchecked
 * suppression covers the raw Enumeration, List and Map uses below.
 */
@SuppressWarnings("unchecked")
public class ClientGUIPanel extends JPanel implements ActionListener 
{
	private static final long serialVersionUID = 6563070353277957362L;
	/**
	 * Action commands that addButtons gives to toolbar buttons and that actionPerformed compares
	 * with equals.
	 */
	private static final String CALENDAR_DAY = "CALENDAR_DAY";
	private static final String CALENDAR_WEEK5 = "CALENDAR_WEEK5";
	private static final String CALENDAR_WEEK7 = "CALENDAR_WEEK7";
	private static final String CALENDAR_MONTH = "CALENDAR_MONTH";
	private static final String CALENDAR_BY_TYPE = "CALENDAR_BY_TYPE";
	private static final String CALENDAR_BY_DATE = "CALENDAR_BY_DATE";
	private static final String CALENDAR_UNDO = "CALENDAR_UNDO";
	private static final String CALENDAR_REDO = "CALENDAR_REDO";
	private static final String CALENDAR_NEW = "CALENDAR_NEW";
	private static final String INFO_SHOW = "INFO_SHOW";
	private static final String SHOW_INTERVAL_15 = "SHOW_INTERVAL_15";
	private static final String SHOW_INTERVAL_20 = "SHOW_INTERVAL_20";
	private static final String SHOW_INTERVAL_30 = "SHOW_INTERVAL_30";
	private static final String SHOW_INTERVAL_60 = "SHOW_INTERVAL_60";
	
	
	/**
	 * Receives the page navigation, list change and block creation requests made from this panel.
	 */
	ScheduleModelUpdater m_updater;
	
	JGridHeader m_leftHeader;
	JGridHeader m_topHeader;
	ScheduleGridModel m_gridModel;
	
	ScheduleController m_controller;
	
	JCalendar m_calendarPanel;
	
	OrderTransferHandler m_transferHandler;
	MouseListener m_listener;
	JComboBox m_comboBox;
	
	JList m_modalitiesList;

	/**
	 * Static, so the snapshot taken by saveSelectedFacilities is shared by every instance of this
	 * panel in the JVM; it is emptied by restoreSelectedFacilities.
	 */
	static List<CheckNode> m_savedTree;
    String m_currentStatusFilter = "ALL STATUSES";
    String m_currentProcedureFilter = "ALL PROCEDURES";

	OrderInformationPanel m_orderInformationPanel;
	PatientInformationPanel m_patientInformationPanel;
	JTabbedPane m_infoPanel;
    JTabbedPane m_ordersPanel;
	
	ScheduleGrid m_grid;
	JScrollPane m_scroll;
	JSplitPane m_splitPane;
	
    /**
     * Floating panel shown over the grid during a drag; it must exist before createGrid adds it to
     * the grid, which is why the constructor creates it before createAndShowGUI.
     */
    ResizablePanel m_orderComponent;
    
    NodeSelectionListener m_nodeListener;

    JSpinner m_gridSpinner;
    JCheckBox m_gridcb;
    JTree m_tree;
    
    int m_igridSize;
    
    OrdersListModel m_listModel;
    
    JButton m_filterButton;
    JButton m_listButton;
    JButton m_listsButton;
    JButton m_sortButton;
    JLabel m_labelAmount;
    JOrderList m_ordersList;
    JCheckBox m_filterCheckBox;
    JLabel m_selectedListLabel = new JLabel();
    JComboBox m_selectedListCombo;

	/**
	 * Order matters here: the controller must be the updater's listener, and the grid model and
	 * the drag placeholder must exist before createAndShowGUI wires them into components.
	 */
	public ClientGUIPanel(ScheduleModelUpdater updater)
	{
		m_updater = updater;
		m_controller = new ScheduleController();
		m_updater.setResultListener(m_controller);
		m_updater.setWarningListener(m_controller);
		
		// Starts with no modality columns and a 0 to 24 hour range; mode, ordering and scale come
		// from DBModel, the same values addButtons uses to preselect the toolbar toggles.
		m_gridModel = new ScheduleGridModel(
				Locale.getDefault(),
				new ArrayList<>(), 
				DBModel.getCalendarMode(), 
				DBModel.getCalendarOrder(), 
				0, 24, 
				DBModel.getCalendarScale());
		 m_orderComponent = new ResizablePanel("",0, null, m_controller.m_snapProvider, 0);
		 // Only the first panel creates the shared list; later panels keep whatever an earlier one
		 // saved.
		 if (m_savedTree == null)
		 {
			 m_savedTree = new ArrayList<CheckNode>();
		 }
	    createAndShowGUI();
	    
	    // restores the saved scroll position shortly after the grid has been built
	    new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					// The 100 ms pause runs off the event thread, so the constructor returns and
					// the grid can be laid out before it is scrolled; an interrupt is only printed
					// and the scroll still happens.
					Thread.sleep(100);
				} 
				catch (InterruptedException e) 
				{
					System.out.println(e);
				}

				// The grid is scrolled on the event thread, which lays it out and paints it.
				SwingUtilities.invokeLater(() ->
				{
				Point p = DBModel.getCalendarPoint();
				int y;
				// A missing or (0,0) point counts as no saved position, and the top becomes the
				// operating start converted to pixels. Example: p = (0,0) gives x = 0 and y =
				// logicY2real(operatingFrom); p = (120,300) gives x = 120 and y = 300.
				if (p == null || new Point(0,0).equals(p))
				{
					y = m_controller.logicY2real(m_gridModel.getOperatingFrom());
				}
				else
				{
					y = p.y;
				}
				// Keeping the visible width and height and moving only the origin makes
				// scrollRectToVisible bring that corner into view.
				Rectangle visibleRect = m_grid.getVisibleRect();
				if (p != null)
				{
					visibleRect.x = p.x;
				}
				visibleRect.y = y;
				m_grid.scrollRectToVisible(visibleRect);
				m_grid.revalidate();
				m_scroll.repaint();
				});
			}
		}).start();
	}
	
	/**
	 * Returns the same drag controller that makePendingOrdersPanel attaches to the orders list as
	 * mouse and motion listener.
	 */
	public OrderDragController getDragController()
	{
		return m_controller.getDragController();
	}

	protected JPanel createLabelsGrid()
	{
		// Five equal rows in one column with a 3 px vertical gap.
		return new JPanel(new GridLayout(5, 1, 0,3));
	 }		
	
	
	
	/**
	 * Both headers and the grid share m_gridModel, so date columns and time rows stay aligned with
	 * the cells; the controller receives the updater, model and grid here, so this must run before
	 * anything that uses the controller's grid.
	 */
	private JComponent createGrid()
	{
		m_topHeader = new JGridHeader(m_gridModel, JGridHeader.COLUMNS);
		m_topHeader.setRenderer(new DateColumnsRenderer());

		m_leftHeader = new JGridHeader(m_gridModel, JGridHeader.ROWS);
		m_leftHeader.setRenderer(new TimeRowsRenderer());

		m_grid = new ScheduleGrid(m_gridModel);
		m_grid.setGridRenderer(new ScheduleGridRenderer());
		m_grid.setColumnsHeader(m_topHeader);
		m_grid.setRowsHeader(m_leftHeader);
		// m_transferHandler is created at the start of createAndShowGUI, before this call, so the
		// grid gets a real handler.
		m_grid.setTransferHandler(m_transferHandler);
		
		// The drag placeholder lives inside the grid but stays hidden until a drag shows it.
		m_grid.add(m_orderComponent);
		m_orderComponent.setVisible(false);

		m_controller.setUpdater(m_updater);
		m_controller.setModel(m_gridModel);
		m_controller.setGrid(m_grid);
		m_controller.setSnapToGrid(true);
		
		DBModel.getInstance().addModelListener(m_controller);

		// Sizing the grid from its headers makes the scrolled area as wide as all date columns and
		// as tall as all time rows.
		int preferredWidth = m_topHeader.getPreferredSize().width;
		int preferredHeight = m_leftHeader.getPreferredSize().height;
		m_grid.setPreferredSize(new Dimension(preferredWidth, preferredHeight));

		Component upperLeft = new JPanel();
		upperLeft.setBackground(new Color(144,172,248));
		Component upperRight = new JPanel();
		upperRight.setBackground(new Color(144,172,248));
		Component lowerLeft = new JPanel();
		lowerLeft.setBackground(new Color(144,172,248));
		Component lowerRight = new JPanel();
		lowerRight.setBackground(new Color(144,172,248));

		m_scroll = new JScrollPane(m_grid);
		m_scroll.setColumnHeaderView(m_topHeader);
		m_scroll.setRowHeaderView(m_leftHeader);
		m_scroll.setCorner(JScrollPane.UPPER_LEFT_CORNER, upperLeft);
		m_scroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER, upperRight);
		m_scroll.setViewportBorder(BorderFactory.createLineBorder(Color.black));
		m_scroll.setAutoscrolls(true);
		
		// Vertical scrolling moves 5 px per arrow click and 60 px per page; horizontal moves one
		// minimum column width per click and three per page, e.g. 300 px per page for a 100 px
		// minimum.
		m_scroll.getVerticalScrollBar().setBlockIncrement(60);
		m_scroll.getVerticalScrollBar().setUnitIncrement(5);
		m_scroll.getHorizontalScrollBar().setBlockIncrement(m_grid.getMinColumnWidth() * 3);
		m_scroll.getHorizontalScrollBar().setUnitIncrement(m_grid.getMinColumnWidth());

		return m_scroll;
	}
	
	private void setOrders(Collection<Order> orders)
	{
		m_controller.setOrders(orders);
	}
	/**
	 * Keeps one selection across the two views: a pick from a JGrid clears the orders list
	 * selection, a pick from anywhere else clears the grid's selected shape. A null order blanks
	 * both the order and the patient tabs.
	 */
	protected void showOrderInformation(Object source, Order order)
	{
		if (source instanceof JGrid)
		{
			m_ordersList.clearSelection();
		}
		else
		{
			m_grid.setSelectedShape(null);
		}
		
		m_orderInformationPanel.setOrder(order);

		if (order != null)
		{
			this.showPatientInformation(order.getPatient());
		}
		else
		{
			this.showPatientInformation(null);
		}
	}
	
	protected void showPatientInformation(Patient patient)
	{
		m_patientInformationPanel.setPatient(patient);
	}
	
	protected Component createOrderInformationPane()
	{
		m_orderInformationPanel = new OrderInformationPanel();
		m_orderInformationPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		m_orderInformationPanel.setBackground(new Color(204,204,204));
		m_orderInformationPanel.setFont(new Font("Tahoma", Font.BOLD, 11));
		return m_orderInformationPanel;
	}
	
	protected Component createPatientInformationPane()
	{
		m_patientInformationPanel = new PatientInformationPanel();
		m_patientInformationPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		m_patientInformationPanel.setBackground(new Color(204,204,204));
		return m_patientInformationPanel;
	}

	protected JTabbedPane createInformationPane()
	{
		// The selected tab is restored with getCalendarInfoTabIndex, and each later change is
		// handed back through setCalendarInfoTabIndex.
		final JTabbedPane tabbedPane = new JTabbedPane();
		Component orderPane = createOrderInformationPane();
		Component patientPane = createPatientInformationPane();
		tabbedPane.addTab(LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_ORDER"), orderPane);
		tabbedPane.addTab(LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_PATIENT"), patientPane);
		tabbedPane.setSelectedIndex(DBModel.getCalendarInfoTabIndex());
		tabbedPane.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) 
			{
				DBModel.setCalendarInfoTabIndex(tabbedPane.getSelectedIndex());
			}
		});
		tabbedPane.setBackground(new Color(204,204,204));
		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		tabbedPane.setFont(new Font("Arial", Font.BOLD, 11));
		return tabbedPane;
	}

	protected JToolBar createToolBar()
	{
		final JToolBar toolbar = new JToolBar();
		addButtons(toolbar);
		toolbar.setFloatable(false);
		toolbar.setOpaque(true);
		toolbar.setBackground(new Color(204,204,204));
		toolbar.setMargin(new Insets(3,3,3,3));
		return toolbar;
	}

	/**
	 * Three ButtonGroups make the mode, ordering and scale toggles mutually exclusive; the info
	 * toggle stays outside any group and the block button is a plain JButton. Modes 1, 2, 3 are
	 * day, work week and week, orders 1 and 2 are by date and by modality, and scales 4, 3, 2, 1
	 * are 15, 20, 30 and 60 minutes, matching actionPerformed.
	 */
	protected void addButtons(JToolBar toolbar)
	{
		Component c;
		ButtonGroup group = new ButtonGroup();
		
		// Every toggle is created selected. ButtonGroup.add deselects a new selected button when
		// the group already has one, and the group ignores setSelected(false) on its current
		// choice, so the saved value's button ends up selected; if the saved mode is none of 1 to
		// 3, the first button stays selected.
		c = makeNavigationButton("co-1", CALENDAR_DAY,
				LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_DAY"), "Day", true);
		toolbar.add(c);
		group.add((AbstractButton)c);
		((AbstractButton)c).setSelected((DBModel.getCalendarMode() == 1));

		c = makeNavigationButton("co-5", CALENDAR_WEEK5,
				LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_WORKWEEK"), "Work Week", true);
		toolbar.add(c);
		group.add((AbstractButton)c);
		((AbstractButton)c).setSelected((DBModel.getCalendarMode() == 2));
		
		c = makeNavigationButton("co-7", CALENDAR_WEEK7,
				LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_WEEK"), "Week", true);
		toolbar.add(c);
		group.add((AbstractButton)c);
		((AbstractButton)c).setSelected((DBModel.getCalendarMode() == 3));
		
		toolbar.addSeparator();
		// A fresh group per section keeps a choice in one section from deselecting buttons in
		// another.
		group = new ButtonGroup();
		
		c = makeNavigationButton("cm-1", CALENDAR_BY_DATE, 
				LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_ORDERBYDATE"), "By date", true);
	    group.add((AbstractButton)c);
		((AbstractButton)c).setSelected((DBModel.getCalendarOrder() == 1));
		toolbar.add(c);
		
		c = makeNavigationButton("cm-2", CALENDAR_BY_TYPE,
				LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_ORDERBYMODALITY"), "By modality", true);
		group.add((AbstractButton)c);
		((AbstractButton)c).setSelected((DBModel.getCalendarOrder() == 2));
		toolbar.add(c);
		
		toolbar.addSeparator();
		group = new ButtonGroup();

		c = makeNavigationButton("cm-15", SHOW_INTERVAL_15, 
				LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_INTERVAL_15MINUTES"), "15 minutes", true);
		group.add((AbstractButton)c);
		((AbstractButton)c).setSelected((DBModel.getCalendarScale() == 4));
		toolbar.add(c);

		c = makeNavigationButton("cm-20", SHOW_INTERVAL_20, 
				LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_INTERVAL_20MINUTES"), "20 minutes", true);
		group.add((AbstractButton)c);
		((AbstractButton)c).setSelected((DBModel.getCalendarScale() == 3));
		toolbar.add(c);
		
		c = makeNavigationButton("cm-30", SHOW_INTERVAL_30,
				LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_INTERVAL_30MINUTES"), "30 minutes", true);
		group.add((AbstractButton)c);
		((AbstractButton)c).setSelected((DBModel.getCalendarScale() == 2));
		toolbar.add(c);

		c = makeNavigationButton("cm-60", SHOW_INTERVAL_60, 
				LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_INTERVAL_60MINUTES"), "60 minutes", true);
		group.add((AbstractButton)c);
		((AbstractButton)c).setSelected((DBModel.getCalendarScale() == 1));
		toolbar.add(c);

		toolbar.addSeparator();

		// Not grouped, so it toggles on its own; its start state follows DBModel.isCalendarInfo,
		// as the info pane's visibility does in createAndShowGUI.
		c = makeNavigationButton("info", INFO_SHOW,
				LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_SHOW_HIDE_INFOPANEL"), "Info show/hide", true);
		((AbstractButton)c).setSelected(DBModel.isCalendarInfo());		
		toolbar.add(c);

		toolbar.addSeparator();

		// isToggle false makes this a plain JButton that fires CALENDAR_NEW on each click and
		// keeps no selected state.
		c = makeNavigationButton("new", CALENDAR_NEW,
				LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_CREATE_BLOCK"), "Create block",false);
		toolbar.add(c);
	}

	/**
	 * Resolves an image under the client images folder on the classpath; a missing file is logged
	 * to standard error and null is returned.
	 */
	protected ImageIcon getIcon(String name)
	{
		String path = "/com/hs/erad/client/images/" + name;
		java.net.URL imgURL = getClass().getResource(path);
		if (imgURL != null)
		{
			return new ImageIcon(imgURL);
		}
		else
		{
			System.err.println("Resource not found: " + path);
			return null;
		}
		
	}

	/**
	 * Public and static, so plain buttons can be made without a panel instance.
	 */
	public static final ButtonCreator BUTTONMAKER = new ButtonCreator();
	/**
	 * While false, the list combo's action listener ignores events; updateLists clears it around
	 * repopulation. It starts false, so the combo reports nothing before the first updateLists
	 * finishes.
	 */
	boolean dispatchComboEvents;
	
	public static class ButtonCreator
	{
		/**
		 * Looks up three GIFs by suffix: the base image, "-pressed" used for both pressed and
		 * selected states, and "-roll" for rollover; e.g. "btn-filter" gives btn-filter.gif,
		 * btn-filter-pressed.gif and btn-filter-roll.gif. Each missing file is logged and skipped.
		 * Unlike makeNavigationButton it adds no listener and no text fallback, and paints an
		 * opaque grey background.
		 */
		protected JButton makeUsualButton(String imageName, String toolTipText) 
		{
			String imgLocation1 = "/com/hs/erad/client/images/"
					+ imageName + ".gif";
			String imgLocation2 = "/com/hs/erad/client/images/"
				+ imageName + "-pressed.gif";
			String imgLocation3 = "/com/hs/erad/client/images/"
				+ imageName + "-roll.gif";
			URL imageURL1 = ClientGUIPanel.class.getResource(imgLocation1);
			URL imageURL2 = ClientGUIPanel.class.getResource(imgLocation2);
			URL imageURL3 = ClientGUIPanel.class.getResource(imgLocation3);
			
			JButton button;
			button = new JButton();
			
			button.setMargin(new Insets(0, 0, 0, 0));
	        button.setIconTextGap(0);
	        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	        button.setBorder(BorderFactory.createEmptyBorder());
	        
	        button.setOpaque(true);
    		button.setBackground(new Color(204,204,204));

			button.setToolTipText(toolTipText);

			if (imageURL1 != null) 
			{
				button.setIcon(new ImageIcon(imageURL1));
			}
			else
			{
				System.err.println("Resource not found: " + imgLocation1);
			}

			if (imageURL2 != null) 
			{
				ImageIcon imageIcon = new ImageIcon(imageURL2);
				button.setPressedIcon(imageIcon);
				button.setSelectedIcon(imageIcon);
			}
			else
			{
				System.err.println("Resource not found: " + imgLocation2);
			}
	        
			if (imageURL3 != null) 
			{
				ImageIcon imageIcon = new ImageIcon(imageURL3);
				button.setRolloverIcon(imageIcon);
			}
			else
			{
				System.err.println("Resource not found: " + imgLocation3);
			}
			
			return button;
		}
	}

	/**
	 * Every button registers this panel as its ActionListener, so clicks land in actionPerformed
	 * keyed by actionCommand. The same three GIF suffixes as makeUsualButton are used; if the base
	 * GIF is missing, altText becomes the button's text, so the toolbar stays usable without
	 * images.
	 */
	protected AbstractButton makeNavigationButton(String imageName,
			String actionCommand, String toolTipText, String altText, boolean isToggle)
	{
		String imgLocation1 = "/com/hs/erad/client/images/"
				+ imageName + ".gif";
		String imgLocation2 = "/com/hs/erad/client/images/"
			+ imageName + "-pressed.gif";
		String imgLocation3 = "/com/hs/erad/client/images/"
			+ imageName + "-roll.gif";
		URL imageURL1 = getClass().getResource(imgLocation1);
		URL imageURL2 = getClass().getResource(imgLocation2);
		URL imageURL3 = getClass().getResource(imgLocation3);
		AbstractButton button;
		if (isToggle)
		{
			// JToggleButton starts selected; addButtons then sets the real state from DBModel.
			button = new JToggleButton("", true);
		}
		else
		{
			button = new JButton();
		}
		
		button.setActionCommand(actionCommand);
		button.setToolTipText(toolTipText);
		button.addActionListener(this);
		button.setMargin(new Insets(0, 0, 0, 0));
        button.setIconTextGap(0);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setBorder(BorderFactory.createEmptyBorder());

		if (imageURL1 != null) // image found
		{
			button.setIcon(new ImageIcon(imageURL1, altText));
		}
		else
		// no image found
		{
			button.setText(altText);
			System.err.println("Resource not found: " + imgLocation1);
		}

		if (imageURL2 != null) 
		{
			// Using the pressed image as the selected icon too makes a selected toggle look held
			// down.
			ImageIcon imageIcon = new ImageIcon(imageURL2, altText);
			button.setPressedIcon(imageIcon);
			button.setSelectedIcon(imageIcon);
		}
		else
		{
			System.err.println("Resource not found: " + imgLocation2);
		}
        
		if (imageURL3 != null) 
		{
			ImageIcon imageIcon = new ImageIcon(imageURL3, altText);
			button.setRolloverIcon(imageIcon);
		}
		else
		{
			System.err.println("Resource not found: " + imgLocation3);
		}
		
		return button;
	}

	/**
	 * Build order carries weight: the transfer handler must exist before createGrid and the orders
	 * list attach it, createGrid must run before createTabbedPane because the orders panel uses
	 * m_grid, and the tree must exist before checkModalities and changeModalitiesList read it.
	 */
	void createAndShowGUI() 
	{
		m_transferHandler = new OrderTransferHandler();
		
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder());
		
		final JPanel gridPanel = new JPanel(new BorderLayout());
		JComponent grid = createGrid();
		JTabbedPane tp = createInformationPane();
		
		m_infoPanel = tp;
		// Visibility follows the saved setting; changeInfoPanelVisibility later toggles it and
		// moves the divider.
		m_infoPanel.setVisible(DBModel.isCalendarInfo());
		
		m_splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		m_splitPane.setLeftComponent(tp);
		m_splitPane.setRightComponent(grid);
		m_splitPane.setOneTouchExpandable(false);
		m_splitPane.setDividerSize(4);
		
		// JSplitPane honours these minimum sizes, so they bound how far the divider can be dragged
		// either way.
		grid.setMinimumSize(new Dimension(400, 100));
		tp.setMinimumSize(new Dimension(200, 150));
		
		gridPanel.add(m_splitPane, BorderLayout.CENTER);
		m_controller.setParentPanel(this);
		add(gridPanel, BorderLayout.CENTER);
		JToolBar toolbar = createToolBar();
		toolbar.setFloatable(false);
		toolbar.setRollover(true);
		add(toolbar, BorderLayout.PAGE_START);

		JPanel calendarPanel = new JPanel(new BorderLayout());

		m_calendarPanel = new JCalendar();

		m_calendarPanel.addLocaleStateListener(m_controller);

		m_ordersPanel = createTabbedPane();
		
		calendarPanel.add(m_calendarPanel, BorderLayout.NORTH);
		calendarPanel.add(m_ordersPanel, BorderLayout.CENTER);
		add(calendarPanel, BorderLayout.EAST);

		setBackground(new Color(204,204,204));
		grid.setBackground(new Color(204,204,204));
		calendarPanel.setBackground(new Color(204,204,204));
		gridPanel.setBackground(new Color(204,204,204));
		// Ticks tree nodes from DBModel's saved selection, or every node when none is saved, then
		// builds grid columns from the ticked modalities and loads their orders.
		checkModalities();
		changeModalitiesList(m_nodeListener.getSelectedModalities());
		// A saved day of -1 means no saved date, and the calendar keeps its own default.
		if (DBModel.getCalendarDay() != -1)
		{
			m_calendarPanel.setSelectedDate(DBModel.getCalendarYear(), DBModel.getCalendarMonth(), DBModel.getCalendarDay());
		}
		// Added after setSelectedDate, so any notification raised by restoring the saved date does
		// not reach the controller; select() runs with the listener attached.
		m_calendarPanel.addDateSelectionListener(m_controller);
		m_calendarPanel.select();
	}

	/**
	 * Rebuilds DBModel's selected modalities from the tree: it clears them, walks breadth-first
	 * and adds each fully checked modality node plus each fully checked facility with no children.
	 * The root and facilities that have modality children are never added. Example: facility A
	 * checked with modalities M1 and M2 checked, and empty facility B checked, adds M1, M2 and B.
	 */
	void syncSelectedNodes()
	{
		DBModel.cleanSelectedModalities();
		for (Enumeration o = ((CheckNode) m_tree.getModel().getRoot()).breadthFirstEnumeration(); o.hasMoreElements();)
	    {
	      CheckNode node = (CheckNode) o.nextElement();
	      // getPath runs from the root to this node, so its last element is the node itself.
	      TreeNode[] path = node.getPath();
	      CheckNode selNode = (CheckNode)path[path.length - 1];
	      if (selNode.getState() == ThreeStateBoolean.TRUE)
		  {
	    	  if (selNode.getUserObject() instanceof ModalityInterface)
	      	  {
	      		DBModel.addSelectedModality((ModelObject)selNode.getUserObject());
	      	  }
	    	  else if (selNode.getUserObject() instanceof Facility && !selNode.children().hasMoreElements())
	    	  {
	    		DBModel.addSelectedModality((ModelObject)selNode.getUserObject());
	    	  }
		  }
	    }//end of for ()
	}

	/**
	 * Pushes DBModel's saved modality selection into the tree. With a saved selection, each
	 * matching modality node and each matching childless facility is checked through selectNode,
	 * which also updates parents. With none saved, checking the root cascades to every node and
	 * the full set is written back to DBModel.
	 */
	void checkModalities()
	{
		List selectedModalities = DBModel.getSelectedModalities(); 
		if (selectedModalities.size() > 0)
		{
			for (Enumeration o = ((CheckNode) m_tree.getModel().getRoot()).breadthFirstEnumeration(); o.hasMoreElements();)
		    {
		      CheckNode node = (CheckNode) o.nextElement();
		      TreeNode[] path = node.getPath();
		      CheckNode selNode = (CheckNode)path[path.length - 1];
		      
		      if (selNode.getUserObject() instanceof ModalityInterface)
		      {
		    	  if (selectedModalities.contains(selNode.getUserObject()))
		    	  {
		    		  selectNode(selNode, ThreeStateBoolean.TRUE);
		    	  }
		      }
		      else if (selNode.getUserObject() instanceof Facility && !selNode.children().hasMoreElements())
		      {
		    	  if (selectedModalities.contains(selNode.getUserObject()))
		    	  {
		    		  selectNode(selNode, ThreeStateBoolean.TRUE);
		    	  }
		      }
		    }//end of for ()
		}//end if
		else
		{
			selectNode((CheckNode) m_tree.getModel().getRoot(), ThreeStateBoolean.TRUE);
			syncSelectedNodes();
		}
		// revalidate and repaint make the tree draw the new check states.
		m_tree.revalidate();
		m_tree.repaint();
	}//end of method
	
	/**
	 * Rebuilds the pending list from DBModel's unscheduled orders, keeping only those the grid
	 * model's filter accepts, then shows the count; an empty source leaves the list empty and the
	 * label at 0.
	 */
	void filterOrders()
	{
		m_listModel.clear();
	    Iterator<Order> iterator = DBModel.getInstance().getUnscheduledOrders().iterator();
	    while (iterator.hasNext())
	    {
	      Order order = iterator.next();
	      if (m_controller.getModel().getFilter().isMatch(order))
	      {
	    	  m_listModel.addElement(order);
	      }
	    }
	    m_labelAmount.setText(String.valueOf(m_listModel.getSize()));
	}
	
	public void updateLists()
	{
		// Holding DBModel.LISTS keeps the names steady while copying; the flag stops the combo's
		// listener from sending submitChangeList for the removeAllItems, addItem and
		// setSelectedItem calls here, so only user choices reach the updater.
		synchronized (DBModel.LISTS)
		{
			dispatchComboEvents = false;
			m_selectedListCombo.removeAllItems();
			for (String listName: DBModel.getLists())
			{
				m_selectedListCombo.addItem(listName);
			}
			m_selectedListCombo.setSelectedItem(DBModel.getSelectedList());
			dispatchComboEvents = true;
		}
	}
	/**
	 * Builds the Orders tab: three list buttons, the list combo, the count label, the follow-order
	 * check box and the order list. It relies on m_grid and m_tree already existing, and its last
	 * step reselects DBModel's selected order if that order is still unscheduled.
	 */
	protected Component makePendingOrdersPanel()
	{
	    JPanel panel = new JPanel(new BorderLayout());
	    
	    m_listModel = new OrdersListModel();
	    // Filled once with all unscheduled orders, unfiltered; later DBModel changes go through
	    // filterOrders.
	    m_listModel.addOrders(DBModel.getInstance().getUnscheduledOrders());
	    
		m_ordersList = new JOrderList(m_listModel, m_controller);
		m_ordersList.setTransferHandler(m_transferHandler);
	    m_currentStatusFilter = "ALL STATUSES";
		m_ordersList.setFont(new Font("Arial", Font.PLAIN, 11));
	    m_ordersList.setCellRenderer(new OrderListCellRenderer());
		
	    JScrollPane scroll = new JScrollPane(m_ordersList);

	    JPanel controlPanel = new JPanel(new BorderLayout());
	    JPanel groupPanel = new JPanel(new BorderLayout());
	    JPanel sortGroupPanel = new JPanel(new GridLayout(1,3,1,0));
	    JPanel ordersPanel = new JPanel(new BorderLayout(2,0));

	    controlPanel.setBackground(new Color(204,204,204));
	    groupPanel.setBackground(new Color(204,204,204));
	    controlPanel.add(sortGroupPanel, BorderLayout.EAST);
	    controlPanel.add(groupPanel, BorderLayout.CENTER);
	    
	    sortGroupPanel.setBackground(new Color(204,204,204));
	    ordersPanel.setBackground(new Color(204,204,204));
	    scroll.setBackground(new Color(204,204,204));

		// Each of the three buttons stores the grid's visible top-left corner with
		// DBModel.setCalendarPoint before asking the updater for another page; the constructor's
		// delayed task reads getCalendarPoint to pick its scroll target.
		m_filterButton = ClientGUIPanel.BUTTONMAKER.makeUsualButton("btn-filter", LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_EDIT_FILTER"));
		m_filterButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				DBModel.setCalendarPoint(m_grid.getVisibleRect().getLocation());
				m_updater.goToFiltersPage();
			}
		});
		
  		m_sortButton = ClientGUIPanel.BUTTONMAKER.makeUsualButton("btn-sort", LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_CHANGE_SORT_ORDER"));
		m_sortButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				DBModel.setCalendarPoint(m_grid.getVisibleRect().getLocation());
				m_updater.goToSortPage();
			}
		});
		
  		m_listButton = ClientGUIPanel.BUTTONMAKER.makeUsualButton("btn-list", LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_LIST"));
		m_listButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				DBModel.setCalendarPoint(m_grid.getVisibleRect().getLocation());
				m_updater.goToListPage();
			}
		});
		
		m_selectedListCombo= new JComboBox(new DefaultComboBoxModel());
		// Filled before its listener is attached and with events off, so building the combo sends
		// nothing to the updater.
		updateLists();
		m_selectedListCombo.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				if (dispatchComboEvents)
				{
					Object[] selected = m_selectedListCombo.getSelectedObjects();
					// getSelectedObjects gives an empty array when nothing is selected, which the
					// length check skips.
					if (selected != null && selected.length > 0)
					{
						m_updater.submitChangeList(selected[0].toString());
					}
				}
			}});

		groupPanel.add(m_selectedListCombo, BorderLayout.CENTER);
	    m_ordersList.addMouseListener(new MouseAdapter()
	    {

	      public void mousePressed(MouseEvent e)
	      {
	    	Object[] objs = m_ordersList.getSelectedValues();
	    	// Only a single selection is followed; no selection or several leave everything as is.
	    	if (objs.length != 1) return;
	    	
	        // The grid follows the order first, then the event is consumed, the info tabs show the
	        // order and DBModel records it as selected, the value modelChanged later uses to
	        // reselect it.
	        if (e.getClickCount() == 1)
	        {
		        performFollowOrder(objs[0], true);
        	    e.consume();
        	    showOrderInformation(e.getSource(), (Order)objs[0]);
        	    DBModel.setSelectedOrder((Order)objs[0]);
	    	    }
	      }
	    });
	    // On each model change the list is refiltered and the stored selected order, if still
	    // unscheduled, is reselected and scrolled into view; scheduled orders are not in the list,
	    // so they are skipped.
	    DBModel.getInstance().addModelListener(new DBModelListener(){
			@Override
			public void modelChanged() 
			{
		    	  filterOrders();
		          m_labelAmount.setText(String.valueOf(m_listModel.getSize()));
		    	  Order order = DBModel.getSelectedOrder();
		    	  if (order != null && !order.getStatus().isScheduled())
		    	  {
  			    	m_ordersList.setSelectedValue(order, true);
		    	  }
			}
			@Override
			public void selectedListChanged() {
				m_selectedListLabel.setText(DBModel.getSelectedList());
			}});
	    m_ordersList.addMouseMotionListener(new MouseMotionAdapter()
	    {

	      public void mouseDragged(MouseEvent e)
	      {
	      }
	    });
	    // The controller's drag controller gets both mouse and motion events from the list to
	    // handle dragging orders.
	    m_ordersList.addMouseMotionListener(m_controller.orderDragController);
	    m_ordersList.addMouseListener(m_controller.orderDragController);
	    m_filterCheckBox = new JCheckBox(LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_FOLLOW_ORDER"));
	    m_filterCheckBox.setSelected(DBModel.getFollowOrder());
	    // Ticking saves the current tree checks, then follows the single selected order so grid
	    // and tree switch to its modalities. Unticking restores the saved checks, rebuilds columns
	    // from them and, with followOrder false, only refreshes the suitable-modality highlight.
	    // The new flag is then stored in DBModel.
	    m_filterCheckBox.addItemListener(new ItemListener(){
		      public void itemStateChanged(ItemEvent e)
		      {
		        if (m_filterCheckBox.equals(e.getItemSelectable()))
		        {
					if (m_filterCheckBox.isSelected())
					{
						saveSelectedFacilities();
						
			    	    Object[] objs = m_ordersList.getSelectedValues();
			    	    
			    	    if (objs.length == 1)
			    	    {
					        performFollowOrder(objs[0], true);
					        showOrderInformation(m_ordersList, (Order)objs[0]);
			    	    }
					}
					else
					{
						restoreSelectedFacilities();
						
						changeModalitiesList(m_nodeListener.getSelectedModalities());
						
		    	        Object[] objs = m_ordersList.getSelectedValues();
		    	        if (objs.length == 1)
		    	        {
		    		        performFollowOrder(objs[0], false);
		    	        }
					}
					DBModel.setFollowOrder(m_filterCheckBox.isSelected());
		        }
		        // Runs after either branch so DBModel's modality selection matches the tree.
		        syncSelectedNodes();
		      }
	    });
	    JLabel ordersLabel = new JLabel(LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_ORDERS") + ":", SwingConstants.TRAILING);
	    m_labelAmount = new JLabel("");
	    ordersLabel.setFont(new Font("Arial", Font.PLAIN, 11));
	    m_labelAmount.setFont(new Font("Arial", Font.PLAIN, 11));
	    m_filterCheckBox.setFont(new Font("Arial", Font.PLAIN, 11));
	    m_filterCheckBox.setBackground(new Color(204,204,204));
	    m_filterCheckBox.setOpaque(true);
	    m_labelAmount.setText(String.valueOf(m_listModel.getSize()));
	    sortGroupPanel.add(m_listButton);
	    sortGroupPanel.add(m_filterButton);
	    sortGroupPanel.add(m_sortButton);
	    ordersPanel.add(ordersLabel, BorderLayout.WEST);
	    ordersPanel.add(m_labelAmount, BorderLayout.CENTER);
	    ordersPanel.add(m_filterCheckBox, BorderLayout.EAST);
	    
	    JPanel topPanel = new JPanel(new GridLayout(2,1,0,0));
	    topPanel.add(controlPanel);
	    topPanel.add(ordersPanel);
	    
	    panel.add(scroll, BorderLayout.CENTER);
	    panel.add(topPanel, BorderLayout.NORTH);
	    // performFollowOrder reads m_filterCheckBox and walks m_tree, both built before this
	    // point, so restoring the saved selection here is safe in order.
	    Order selectedOrder = DBModel.getSelectedOrder();
	    if (selectedOrder != null && !selectedOrder.getStatus().isScheduled())
	    {
	    	m_grid.setSelectedShape(null);
			m_ordersList.setSelectedValue(selectedOrder, true);
			performFollowOrder(selectedOrder);

	    	showOrderInformation(m_ordersList, selectedOrder);
	    }	    
	    return panel;
	}    
	
	/**
	 * Shorthand that passes true; whether the grid switches still depends on the check box.
	 */
	void performFollowOrder(Object order)
	{
		performFollowOrder(order, true);
	}
	
	/**
	 * Appends every fully checked node, root, facilities and modalities alike, to the shared
	 * static list in breadth-first order. The list is not cleared first; repeated saves add
	 * duplicates, which do not change restoreSelectedFacilities's outcome because it matches by
	 * any equal user object.
	 */
	void saveSelectedFacilities()
	{
		for (Enumeration o = ((CheckNode) m_tree.getModel().getRoot()).breadthFirstEnumeration(); o.hasMoreElements();)
	    {
	      CheckNode node = (CheckNode) o.nextElement();
	      TreeNode[] path = node.getPath();
	      CheckNode selNode = (CheckNode)path[path.length - 1];
	      if (selNode.getState() == ThreeStateBoolean.TRUE)
		  {
	    	  m_savedTree.add(selNode);      
		  }
	    }//end of for ()
	}
	/**
	 * Checks the saved nodes, matched by their user object, and unchecks the others, so the tree
	 * is back as it was saved. The saved list is emptied afterwards.
	 */
	void restoreSelectedFacilities()
	{
		for (Enumeration o = ((CheckNode) m_tree.getModel().getRoot()).breadthFirstEnumeration(); o.hasMoreElements();)
	    {
	      CheckNode node = (CheckNode) o.nextElement();
	      TreeNode[] path = node.getPath();
	      CheckNode selNode = (CheckNode)path[path.length - 1];
	      // Becomes true if any saved node's user object equals this node's; e.g. a saved node for
	      // M1 matches a freshly built node for an equal M1 even though the node objects differ.
	      boolean saved = false;
	      for (CheckNode savedNode : m_savedTree)
	      {
	    	  saved |= savedNode.getUserObject().equals(selNode.getUserObject());
	      }
	      // The walk is breadth-first, so a modality's own state is set last and selectNode's
	      // up-pass then recomputes its facility and the root from it.
	      selectNode(selNode, saved ? ThreeStateBoolean.TRUE : ThreeStateBoolean.FALSE);
	    }//end of for ()
		m_savedTree.clear();
	}

	/**
	 * Anything that is not an Order, null included, just clears the suitable modalities for
	 * today's date. For an order, when the check box is ticked and followOrder is true, the grid
	 * switches to the modalities that can run its procedure plus its own modality, loads orders
	 * for them and ticks exactly those modality nodes. Each order case then hands the grid model
	 * the order's modality and its procedure's modalities for today.
	 */
	void performFollowOrder(Object order, boolean followOrder)
	{
		if (!(order instanceof Order))
		{
			m_gridModel.setSuitableModalities(null, null, DateTimeUtilities.extractDate(DBModel.getServerTime()));
			return;
		}
		Order tmpOrder = (Order)order;
		
	    ModalityInterface main = tmpOrder.getModality();
    	long today = DateTimeUtilities.extractDate(DBModel.getServerTime());
	    ModalityInterface modalities[] = DBModel.getInstance().getModalitiesByProcedure(tmpOrder.getProcedure());
	    
	    if (m_filterCheckBox.isSelected() && followOrder)
	    {
	    	// Only orders starting after today's extracted date move the calendar to their day;
	    	// e.g. an order on the 14th while today is the 10th jumps to the 14th, while an
	    	// earlier one leaves the current date.
	    	if (tmpOrder.getScheduledStartTime() > today)
	    	{
	    	    int day = DateTimeUtilities.getDay(tmpOrder.getScheduledStartTime());
	    	    int month = DateTimeUtilities.getMonth(tmpOrder.getScheduledStartTime());
    	    	int year = DateTimeUtilities.getYear(tmpOrder.getScheduledStartTime());
	    	    m_calendarPanel.setSelectedDate(year, month, day);
	    	}
	        Collection<ModalityInterface> list = new ArrayList<ModalityInterface>();
	        list.addAll(Arrays.asList(modalities));

	        // The order's own modality is appended only if the procedure list lacks it, so it
	        // appears once.
	        if (main != null && !list.contains(main))
	      	  list.add(main);
	        m_gridModel.setModalitiesList(list);
	        
      	    long fromDate = m_gridModel.getFirstDate();
		    int numOfDays = m_gridModel.getDatesCount();
	        setOrders(DBModel.getInstance().getOrdersFor(fromDate, numOfDays,list));

	        // Only modality nodes are set directly; selectNode's up-pass recomputes their
	        // facilities and the root.
	        for (Enumeration o = ((CheckNode) m_tree.getModel().getRoot()).breadthFirstEnumeration(); o.hasMoreElements();)
	        {
	          CheckNode node = (CheckNode) o.nextElement();
	          TreeNode[] path = node.getPath();
	          CheckNode selNode = (CheckNode)path[path.length - 1];
	          if (selNode.getUserObject() instanceof ModalityInterface)
			  {
	          	selectNode(selNode, list.contains(selNode.getUserObject()) ? ThreeStateBoolean.TRUE : ThreeStateBoolean.FALSE);
			  }
  	        }//end of for ()
	    }
	    m_gridModel.setSuitableModalities(main, modalities, today);
	}	

	/**
	 * Builds a three-level check tree: a root holding the string "All facilities", one node per
	 * facility and under each its modalities, all starting unchecked. Single selection keeps one
	 * highlighted row; the listener handles both clicks that toggle checks and selection changes.
	 */
	protected Component makeFacilityTreePanel()
	{
	    JPanel panel = new JPanel(new BorderLayout());
	    Facility[] facilities = DBModel.getInstance().getFacilities();
		List<CheckNode> list = new ArrayList<CheckNode>();
		CheckNode root = new CheckNode("All facilities");
		list.add(root);
		for (int i = 0; i < facilities.length; i++)
		{
			CheckNode facNode = new CheckNode(facilities[i], true, ThreeStateBoolean.FALSE);
			root.add(facNode);
			list.add(facNode);
			for (ModalityInterface mod: DBModel.getInstance().getModalitiesForFacility(facilities[i]))
			{
				CheckNode modNode = new CheckNode(mod, false, ThreeStateBoolean.FALSE);
				list.add(modNode);
				facNode.add(modNode);
			}
		}
	
		
		// The root is the first node added, so nodes[0] is the tree root.
		CheckNode nodes[] = list.toArray(new CheckNode[]{});
		m_tree = new JTree(nodes[0]);
	    m_tree.setCellRenderer(new CheckRenderer());
	    m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_tree.putClientProperty("JTree.lineStyle", "Angled");
	    m_nodeListener = new NodeSelectionListener(m_tree, root);
	    m_tree.addMouseListener(m_nodeListener);
	    m_tree.addTreeSelectionListener(m_nodeListener);
	    
	    m_tree.setFont(new Font("Arial", Font.BOLD, 11));
	    JScrollPane scroll = new JScrollPane(m_tree);
	    panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
	    panel.add(scroll, BorderLayout.CENTER);
	  	return panel;
	}
	
	/**
	 * breadthFirstEnumeration starts with the node itself, so the node and each descendant get the
	 * value; on a modality leaf it touches only the leaf.
	 */
	private static void selectNodeDown(CheckNode node, ThreeStateBoolean value)
	{
	      for (Enumeration o = node.breadthFirstEnumeration(); o.hasMoreElements();)
	      {
	         CheckNode descendant = (CheckNode) o.nextElement();
	         descendant.setState(value);
	      }//end of for ()
	}
	/**
	 * Folds every child's state into defValue with and(); a node without children returns defValue
	 * unchanged.
	 */
	private static ThreeStateBoolean evaluateNodeSelection(CheckNode node, ThreeStateBoolean defValue)
    {
    	Enumeration e = node.children();
    	ThreeStateBoolean result = defValue;
    	while (e.hasMoreElements())
    	{
    		CheckNode child = (CheckNode) e.nextElement();
    		result = result.and(child.getState());  		
    	}
    	return result;
    }
	/**
	 * Walks ancestors from the parent up to the root; each ancestor's state is recomputed from its
	 * children seeded with the value computed one level below, so a change ripples upward. The
	 * root alone has a path of length 1 and returns at once.
	 */
	private static void selectNodeUp(CheckNode node, ThreeStateBoolean value)
	{
		TreeNode[] path = node.getPath();
		ThreeStateBoolean lastValue = value;
		if (path.length < 2) return;
		
		for (int i = path.length - 2; i >= 0; i--)
		{
			CheckNode selNode = (CheckNode)path[i];
			lastValue = evaluateNodeSelection(selNode, lastValue);
			selNode.setState(lastValue);
		}//end of for ()
	}

	/**
	 * Dispatches by what the node holds: a modality updates only its ancestors, a facility updates
	 * its modalities and then its ancestors, and the root cascades to all nodes. Every call ends
	 * by mirroring the tree into DBModel, so callers that loop over nodes sync once per node.
	 */
	public void selectNode(CheckNode node, ThreeStateBoolean value)
	{
		node.setState(value);
		Object userObject = node.getUserObject();
		if (userObject instanceof ModalityInterface)
		{
			// going up only
			selectNodeUp(node, value);
		}
		else
		if(userObject instanceof Facility)
		{
			selectNodeDown(node, value); // going down all necessary 
			selectNodeUp(node, value); // going up!
		}
		else
		{
			// it's case of root only. Go down only.
			selectNodeDown(node, value); // going down all necessary 
		}
		syncSelectedNodes();
	}
	
	/**
	 * Bound to one tree and its root; both click toggles and selection changes rebuild the grid
	 * columns from the checked modalities.
	 */
	class NodeSelectionListener extends MouseAdapter implements
			TreeSelectionListener
	{
		JTree tree;

		CheckNode m_root;
		
		public void valueChanged(TreeSelectionEvent evt) 
		{
			changeModalitiesList(getSelectedModalities());
		}
		
		NodeSelectionListener(JTree tree, CheckNode root)
		{
			this.tree = tree;
			m_root = root;
		}

		public void mouseClicked(MouseEvent e)
		{
			int x = e.getX();
			int y = e.getY();
			// A click outside any row gives row -1 and a null path, so nothing is toggled, but the
			// grid columns are still rebuilt.
			int row = tree.getRowForLocation(x, y);
			TreePath path = tree.getPathForRow(row);
			if (path != null)
			{
				CheckNode node = (CheckNode) path.getLastPathComponent();
				// nextBooleanState gives the following check state; nodeChanged below tells the
				// tree model to redraw that node.
				selectNode(node, node.getState().nextBooleanState());
				((DefaultTreeModel) tree.getModel()).nodeChanged(node);
				tree.revalidate();
				tree.repaint();
			}
			changeModalitiesList(getSelectedModalities());
		}
		
		/**
		 * Returns checked modality nodes only, in breadth-first order; unlike syncSelectedNodes it
		 * leaves out childless facilities, so a facility without modalities never becomes a grid
		 * column.
		 */
		Collection<ModalityInterface> getSelectedModalities()
		{
			Collection<ModalityInterface> modList = new ArrayList<ModalityInterface>();
			for (Enumeration e = m_root.breadthFirstEnumeration(); e.hasMoreElements();)
		    {
		      CheckNode node = (CheckNode) e.nextElement();
		      TreeNode[] path = node.getPath();
		      CheckNode selNode = (CheckNode)path[path.length - 1];
		      if ((selNode.getUserObject() instanceof ModalityInterface) && selNode.getState() == ThreeStateBoolean.TRUE)
			  {
		    	  modList.add((ModalityInterface)selNode.getUserObject());      
			  }
		    }//end of for ()
			return modList;
		}
	}

	/**
	 * The facility tree is built first because makePendingOrdersPanel can end by following an
	 * order, which walks m_tree. The selected tab index is restored from DBModel and handed back
	 * on every change, as in the info pane.
	 */
	protected JTabbedPane createTabbedPane()
	{
		JTabbedPane tabbedPane = new JTabbedPane();
		Component facilityPane = makeFacilityTreePanel();
		Component ordersPane = makePendingOrdersPanel();
		ordersPane.setBackground(new Color(204,204,204));
		tabbedPane.setPreferredSize(new Dimension(200, 200));
		tabbedPane.addTab(LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_FACILITIES"), facilityPane);
		tabbedPane.addTab(LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_ORDERS"), ordersPane);
		tabbedPane.setSelectedIndex(DBModel.getCalendarListTabIndex());
		tabbedPane.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) 
			{
				DBModel.setCalendarListTabIndex(tabbedPane.getSelectedIndex());
			}
		});

		tabbedPane.setBackground(new Color(204,204,204));
		tabbedPane.setFont(new Font("Arial", Font.BOLD, 11));
		
		return tabbedPane;
    }

	/**
	 * Maps each command string to a calendar change; an unrecognised command is ignored.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();

		if (CALENDAR_DAY.equals(command))
		{
			changeCalendarMode(1);
		}
		else if (CALENDAR_WEEK5.equals(command))
		{
			changeCalendarMode(2);
		}
		else if (CALENDAR_WEEK7.equals(command))
		{
			changeCalendarMode(3);
		}
		else if (CALENDAR_MONTH.equals(command))
		{
			changeCalendarMode(1);
		}
		else if (CALENDAR_BY_DATE.equals(command))
		{
			changeCalendarOrder(1);
		}
		else if (CALENDAR_BY_TYPE.equals(command))
		{
			changeCalendarOrder(2);
		}
		else if (CALENDAR_UNDO.equals(command))
		{
			undo();
		}
		else if (CALENDAR_REDO.equals(command))
		{
			redo();
		}
		else if (CALENDAR_NEW.equals(command))
		{
			createBlock();
		}
		else if (INFO_SHOW.equals(command))
		{
			changeInfoPanelVisibility();
		}
		else if (SHOW_INTERVAL_15.equals(command))
		{
			changeCalendarMinutesScale(4);
		}
		else if (SHOW_INTERVAL_20.equals(command))
		{
			changeCalendarMinutesScale(3);
		}
		else if (SHOW_INTERVAL_30.equals(command))
		{
			changeCalendarMinutesScale(2);
		}
		else if (SHOW_INTERVAL_60.equals(command))
		{
			changeCalendarMinutesScale(1);
		}
	}

	private void undo()
	{
	}

	private void redo()
	{
	}

	/**
	 * Shows the dialog application-modal, so setVisible blocks until it closes. The returned
	 * entries are printed to standard output, and only a successful close whose data holds a
	 * devprocID key is sent to the updater.
	 */
	private void createBlock()
	{
	    BlockNewPanel blockNewPanel = new BlockNewPanel(DBModel.getInstance().getBlockableExamsList());

		blockNewPanel.setTitle("Create block");
		blockNewPanel.setBackground(new Color(204,204,204));
		blockNewPanel.setFont(new Font("Tahoma", Font.BOLD, 11));
		blockNewPanel.pack();
        blockNewPanel.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        blockNewPanel.setLocationRelativeTo(this);
        blockNewPanel.setVisible(true);
		if (blockNewPanel.m_success)
		{
			Map map = blockNewPanel.getData();
			Set<String> keys = map.keySet();
			for (String key: keys)
			{
				System.out.println(key + ": " + map.get(key));
			}
			if (map.containsKey("devprocID"))
			{
				m_updater.createBlock(map);
			}
		}
	}

	/**
	 * The divider returns to its last location when shown and collapses to 0 when hidden, so the
	 * grid takes the whole width.
	 */
	private void changeInfoPanelVisibility()
	{
		m_infoPanel.setVisible(!m_infoPanel.isVisible());
		DBModel.setCalendarInfo(m_infoPanel.isVisible());
		if (m_infoPanel.isVisible())
		{
			m_splitPane.setDividerLocation(m_splitPane.getLastDividerLocation());
		}
		else
		{
			m_splitPane.setDividerLocation(0);
		}
	}

	/**
	 * The controller changes the grid's mode and the calendar's selection mode is matched; orders
	 * are then reloaded because the first date and day count now come from the new mode.
	 */
	private void changeCalendarMode(int mode)
	{
		m_controller.changeCalendarMode(mode);
		m_calendarPanel.setSelectionMode(mode);
		long fromDate = m_gridModel.getFirstDate();
	    int numOfDays = m_gridModel.getDatesCount();
        setOrders(DBModel.getInstance().getOrdersFor(fromDate, numOfDays, m_gridModel.getModalities()));
	}

	private void changeCalendarOrder(int order)
	{
		m_controller.changeCalendarOrder(order);
	}

	private void changeCalendarMinutesScale(int scale)
	{
		m_controller.changeCalendarMinutesScale(scale);
	}

	/**
	 * Columns are set first, so getFirstDate and getDatesCount reflect the new layout before
	 * orders are fetched for exactly these modalities.
	 */
	void changeModalitiesList(Collection<ModalityInterface> modList)
	{
		m_gridModel.setModalitiesList(modList);
		long fromDate = m_gridModel.getFirstDate();
	    int numOfDays = m_gridModel.getDatesCount();
        setOrders(DBModel.getInstance().getOrdersFor(fromDate, numOfDays, modList));
	}

	/**
	 * Registers itself with the default DragSource as a move-only gesture recognizer on the orders
	 * list. Only a single unscheduled Order starts a drag; it is wrapped in an OrderTransferable,
	 * and a new hidden placeholder sized by the order's duration is prepared.
	 */
	class OrderDragSource implements DragGestureListener, DragSourceListener
	{
		OrderDragSource()
		{
		    DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(m_ordersList, DnDConstants.ACTION_MOVE, this);
		}
		
		public void dragGestureRecognized(DragGestureEvent dge) 
		{
			Object[] objs = m_ordersList.getSelectedValues();
			if (objs.length != 1) return;
			if (objs[0] == null || !(objs[0] instanceof Order)) return;
			Order order = (Order)objs[0];
			if (order.isUnscheduled())
			{
				OrderTransferable transferable = new OrderTransferable(order);
				// Minutes become pixels through the controller's scale; e.g. a 30-minute order
				// gets logicY2real(30) pixels of height.
				int durationInPixels = m_controller.logicY2real(order.getDurationMinutes());
				m_orderComponent = new ResizablePanel(PatientNameFormatter.formatLong(order.getPatient().getPatientName()), 0, order, m_controller.m_snapProvider, durationInPixels);
				m_orderComponent.setVisible(false);
				dge.startDrag(null, transferable, this);
			}
		}

	    public void dropActionChanged(DragSourceDragEvent dsde) {}

	    public void dragEnter(DragSourceDragEvent dsde) 
	    {

	    }

	    public void dragOver(DragSourceDragEvent dsde) 
	    {
	    }
	    
	    public void dragExit(DragSourceEvent dse) 
	    {
	    }

	    public void dragDropEnd(DragSourceDropEvent dsde) {
	    }
	}
	
	/**
	 * Makes the grid a move-only drop target served by this object; dragOver shows the placeholder
	 * next to the cursor and drop hands the order to the controller.
	 */
	class OrderDropTarget implements DropTargetListener
	{
		DropTarget dropTarget;
		boolean acceptableType;
		OrderDropTarget()
		{
			dropTarget = new DropTarget(m_grid, DnDConstants.ACTION_MOVE, this, true, null);
		}
		
		public void dragOver(DropTargetDragEvent evt) 
		{
           evt.acceptDrag (DnDConstants.ACTION_MOVE);
           m_orderComponent.setVisible(true);
           
           // Placed 1 px right of and below the cursor with its size kept, so it follows the
           // pointer.
           m_orderComponent.setBounds(
        		   (int) (evt.getLocation().getX() + 1),
        		   (int) (evt.getLocation().getY() + 1), m_orderComponent.getWidth(),
						m_orderComponent.getHeight());
           m_orderComponent.repaint();
		}
		
		public void dropActionChanged(DropTargetDragEvent evt)
		{ 
	           evt.acceptDrag (DnDConstants.ACTION_MOVE);
		}
		
		public void dragExit(DropTargetEvent evt) 
		{ 
		}

		public void drop(DropTargetDropEvent evt) 
		{ 
           // Only drops with the move bit are taken; the placeholder is hidden first, then the
           // controller places the order at the drop point.
           if ((evt.getDropAction() & DnDConstants.ACTION_MOVE) != 0) 
           {
               m_orderComponent.setVisible(false);
               m_controller.doDrop((Order)m_orderComponent.getObject(), evt.getLocation());               
           } 
           else 
           {
               evt.rejectDrop ();
           }
		}

	    public void dragEnter(DropTargetDragEvent dtde) 
	    {
	    	checkTransferType(dtde);
           dtde.acceptDrag (DnDConstants.ACTION_MOVE);
	    }
	    void checkTransferType(DropTargetDragEvent e)
	    {
	    	// Records whether the dragged data offers the OrderDataFlavor flavor.
	    	acceptableType = e.isDataFlavorSupported (OrderDataFlavor.getDataFlavor());
	    }
	}
	
	/**
	 * Starts the applet in a window on its page, given as the only argument, e.g.
	 * http://127.0.0.1:18083/scheduler/index.jsp
	 */
	public static void main(String args[])
	{
		// Runs on the event thread; an IOException from building the URL or loading the page is
		// registered and ends the JVM with status 1.
		SwingUtilities.invokeLater(() ->
		{
			try
			{
				new AppletHost().load(new URL(args[0]));
			}
			catch (java.io.IOException e)
			{
				Registry.registerException(e);
				System.exit(1);
			}
		});
	}
}
