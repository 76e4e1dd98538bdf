/*
 * Sets up the calendar applet. Init shows a loading screen and reads localized texts and three
 * display configs from the server, relative to the document base. It then starts a connector
 * thread, which runs the updater's startup request and, on the event thread, replaces the loading
 * widgets with the main panel. The statusLabel, progressBar and glassPane fields are shared
 * between these stages. The glass pane must exist before the connector thread finishes, because
 * createAndShowGUI hands it the drag controller. restart clears the model's init flag and points
 * the browser at the scheduler page.
 */
package com.hs.erad.client;

import com.hs.erad.Helper;
import com.hs.erad.LocalizedHandler;
import com.hs.erad.model.DisplayFormatter;
import com.hs.swingx.UIProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ClientGUIApplet extends JApplet {

	private static final long serialVersionUID = 7354800862695243159L;
	
	/**
	 * Shows startup progress text. createAndShowGUI only hides it, so it stays in the content pane
	 * afterwards.
	 */
	JLabel statusLabel= null;
	AlphaGlassPane glassPane;
	
	/**
	 * Static, so every instance of the class sees it and a later init can stop the thread an
	 * earlier init started.
	 */
	private static ConnectorThread CONNECTORTHREAD = null;
	/**
	 * Assigned at the very start of init, so it refers to the most recently initialized applet.
	 */
	public static ClientGUIApplet INSTANCE = null;
	
	/**
	 * Builds the new document URL from the server base and optional context. For example, base B
	 * and context "abc" give B/scheduler/index.jsp?cContext=abc.
	 */
	public void restart(boolean showMessage) {
		/* reset init state */
		DBModel.setInitialized(false);
		
		if (showMessage==true) {
			// DEFAULT_OPTION only offers acknowledgement and the result is ignored, so the restart
			// proceeds however the dialog is closed.
			JOptionPane.showConfirmDialog(this, "Configuration on server changed, calendar view will now restart.", "Restart needed", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
		}
		
		/* restart by loading new docbase */
		String documentBase = DBModel.getServerBase()+"/scheduler/index.jsp";
		
		String context = DBModel.getContext();
		// A null or empty context leaves the URL without a query string.
		if (context!=null && context.length()>0) {
			documentBase += "?cContext="+context;
		}
		try {
			
			this.getAppletContext().showDocument(new URL(documentBase));
			
		} catch (MalformedURLException e) {
			// On a malformed URL the init flag has already been cleared, but no new document is
			// shown.
			e.printStackTrace();
		}
	}
	
	/**
	 * The order matters: the dispatcher, communicator and updater come first; then the texts,
	 * loading GUI, configs and glass pane; the connector thread starts last.
	 */
	public void init() {

		INSTANCE = this;
		
		System.out.println("Version: 7");
		
				try {

					/* create dispatcher*/
					AppletDispatcher dispatcher = new AppletDispatcher();
					
					/* create communicator */
					Communicator communicator = new Communicator(getDocumentBase(),"getconfig.jsp?cFileName=properties.config"); 
					
					/* create DB model */
					final ScheduleModelUpdater updater = new ScheduleModelUpdater(communicator, dispatcher);
	
					// Stops the previous connector through its updater before a new thread
					// replaces the static reference.
					if (CONNECTORTHREAD!=null) {
						CONNECTORTHREAD.stopMeNow();
					}
					
					/* load language texts from server */
					String locres =  LocalizedHandler.load(DBModel.getServerBase(), 
							new String[] {
						    /* startup */
					      	  "CALENDAR_APPLET_START",
					      	  "CALENDAR_APPLET_LOADING_FACILITIES", 
					      	  "CALENDAR_APPLET_LOADING_REASONS", 
					      	  "CALENDAR_APPLET_LOADING_MODALITIES",
					      	  "CALENDAR_APPLET_LOADING_PROCEDURES",
					      	  "CALENDAR_APPLET_LOADING_EXAMS",
					      	  "CALENDAR_APPLET_LOADING_FORMATS",
					      	  "CALENDAR_APPLET_LOADING_ORDERS",
					      	  /* viewmodes */
					      	  "CALENDAR_APPLET_DAY",
					      	  "CALENDAR_APPLET_WORKWEEK",
					      	  "CALENDAR_APPLET_WEEK",
					      	  /* order lists */
					      	  "CALENDAR_APPLET_ORDERBYDATE",
					      	  "CALENDAR_APPLET_ORDERBYMODALITY",
					      	  /* interval */
					      	  "CALENDAR_APPLET_INTERVAL_15MINUTES",
					      	  "CALENDAR_APPLET_INTERVAL_20MINUTES",
					      	  "CALENDAR_APPLET_INTERVAL_30MINUTES",
					      	  "CALENDAR_APPLET_INTERVAL_60MINUTES",
					      	  /* toolbar */
					      	  "CALENDAR_APPLET_SHOW_HIDE_INFOPANEL",
					      	  "CALENDAR_APPLET_CREATE_BLOCK",
					      	  "CALENDAR_APPLET_EDIT_FILTER",
					      	  "CALENDAR_APPLET_CHANGE_SORT_ORDER",
					      	  "CALENDAR_APPLET_LIST",
					      	  /* infopanel */
					      	  "CALENDAR_APPLET_ORDER",
					      	  "CALENDAR_APPLET_PATIENT",
					      	  /* labels */
					      	  "CALENDAR_APPLET_FACILITIES",
					      	  /* context menu */
					      	  "CALENDAR_APPLET_ORDERS",
					      	  "CALENDAR_APPLET_FOLLOW_ORDER"
					}
					);
					
					System.out.println("locres:"+locres);
					
					/* create and show GUI */
						createLoadingGUI(updater);
	      				
	      				/* read in bubble properties */
	      				String bubbleConfig = Helper.readFromURL(new URL(getDocumentBase(),"getconfig.jsp?cFileName=bubble.config"));
	      				System.out.println(" --- Bubble Params Start --- ");
	      				// Only the printing is guarded; parseConfig receives the value even when
	      				// the read returned null.
	      				if (bubbleConfig != null)
	      					System.out.println(bubbleConfig);
	      				DisplayFormatter.parseConfig(bubbleConfig, DisplayFormatter.m_bubbleProps);
	      				System.out.println(" --- Bubble Params End --- ");
	      				
	      				/* read in infopanel properties */
	      				String infopanelConfig = Helper.readFromURL(new URL(getDocumentBase(),"getconfig.jsp?cFileName=infopanel.config"));
	      				System.out.println(" --- Infopanel (Order) Params Start --- ");
	      				if (infopanelConfig != null) {
	      					System.out.println(infopanelConfig);
	      				}
	      				DisplayFormatter.parseConfig(infopanelConfig, DisplayFormatter.m_infoProps);
	      				System.out.println(" --- Infopanel (Order) Params End --- ");
	      				
	      				/* read in infopanel (patient) properties */
	      				String infopanelPatientconfig = Helper.readFromURL(new URL(getDocumentBase(),"getconfig.jsp?cFileName=infopanelPatient.config"));
	      				System.out.println(" --- Infopanel (Patient) Params Start --- ");
	      				if (infopanelPatientconfig != null) {
	      					System.out.println(infopanelPatientconfig);
	      				}
	      				DisplayFormatter.parseConfig(infopanelPatientconfig, DisplayFormatter.m_infoPatientProps);
	      				System.out.println(" --- Infopanel (Patient) Params End --- ");
	      				
	      				/* Create a glass pane to override it for component later*/
	      				glassPane = new AlphaGlassPane();
	      				// Must happen before the connector thread starts, since createAndShowGUI
	      				// calls setDragController on this pane.
	      				setGlassPane(glassPane);
	      				
	      				/* state 1:  startup */
	      				CONNECTORTHREAD = new ConnectorThread(updater);

					CONNECTORTHREAD.start();
					
				} catch (MalformedURLException e) {
					// If any of the URL or read steps throws, the remaining steps are skipped and
					// no connector thread is started.
					Registry.registerException(e);
				} catch (IOException e) {
					Registry.registerException(e);
				}
		
	}
	
	/**
	 * Runs the blocking startup request off the event thread and then schedules the main GUI.
	 */
	class ConnectorThread extends Thread {
		
		/**
		 * Delegates to the updater and does not interrupt this thread.
		 */
		public void stopMeNow() {
			m_updater.stopMeNow();
		}
		
		private ScheduleModelUpdater m_updater = null;
		
		ConnectorThread(ScheduleModelUpdater p_updater) {
			m_updater = p_updater;
		}
		
		public void run() {
			
			// The startup request must finish before the main panel is built from the same
			// updater, on the event thread.
			m_updater.doStartupRequest();
			SwingUtilities.invokeLater(() -> createAndShowGUI(m_updater));

		}
	}
	
	    /**
	     * Transparent overlay that draws drag feedback. It gets its mouse listeners only once a
	     * drag controller is attached.
	     */
	    class AlphaGlassPane extends JComponent {
			private static final long serialVersionUID = 1L;
	        OrderDragController m_dragController;
	        OrderDragController.DragShapeSet m_shapeSet;

	        public void setDragController(OrderDragController dragController) {
	            m_dragController = dragController;
	            m_dragController.attachGlassPane(this);
	            m_shapeSet = new OrderDragController.DragShapeSet();
	            MAdapter adapter = new MAdapter();
	            addMouseListener(adapter);
	            addMouseMotionListener(adapter);
	        }

	        public AlphaGlassPane() {
	        }

	        // Render the related images translucent against whatever is below.

	        protected void paintComponent(Graphics g) {
	            // Assumes setDragController has already been called, because m_dragController is
	            // dereferenced without a check. The fill colour is light grey with alpha 200 of
	            // 255.
	            Graphics2D g2 = (Graphics2D)g;
	            
	            g2.setColor(new Color(200,200,200,200) );
	            
	            /* recalc to ComponentGlasspane */
	            Rectangle original = translate(m_dragController.getShapeBounds(), m_dragController.getSourceComponent());
	            
	            Rectangle moved = translate(m_dragController.getMovedBounds(), m_dragController.getSourceComponent());

	            if (original!=null) {
	            	m_dragController.drawComponents(g2, original, moved);
	            }
	        }
	        
	        /**
	         * Converts only the location and keeps the size. For example, (10,20) inside a
	         * component whose origin lies at (100,50) on this pane becomes (110,70) with the same
	         * width and height. Returns null if either argument is null.
	         */
	        private Rectangle translate(Rectangle rect, Component comp) {
	        	
	        	if (rect==null || comp==null) {
	        		return null;
	        	}
	            Point translation = SwingUtilities.convertPoint(comp, rect.getLocation(), this);

	            return new Rectangle(translation.x,translation.y,rect.width, rect.height);
	          }

	        /**
	         * Finds the deepest content-pane component under the point. If there is one, the pane
	         * repaints and hides itself; the event is not forwarded.
	         */
	        void redispatchMouseEvent(MouseEvent e) {
	        	
	        	final Point p = e.getPoint();
	            Component comp = SwingUtilities.getDeepestComponentAt(ClientGUIApplet.this.getContentPane(), p.x, p.y);
	            
	            if (comp != null)
	            {
	                repaint();
	                setVisible(false);
	            }
	        }

	        class MAdapter extends MouseAdapter {
	            public void mouseReleased(MouseEvent e) {
	                // Releasing the mouse restores the cursor and hides the overlay through
	                // redispatchMouseEvent.
	                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	                redispatchMouseEvent(e);
	            }

	            public void mouseDragged(MouseEvent e) {
	            	if (m_dragController!=null) {
	                    // The move cursor appears only once a controller is attached. Repainting
	                    // on every drag event redraws the moved bounds.
	                    setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
	                }

	                glassPane.repaint();
	            }
	        }
	    }

	  // Builds the loading screen and keeps it updated with the updater's progress.
		void createLoadingGUI(final ScheduleModelUpdater updater) {
	      
			/* pre init ui params */
			/* build URL to config servlet */
			try {

				// A failure to load ui.config is only printed, and building the loading screen
				// continues.
				URL preUIConfig = new URL(getDocumentBase(),"getconfig.jsp?cFileName=ui.config");
				UIProperties.getInstance().loadUIParameters(preUIConfig);
				
			} catch (MalformedURLException e) {
				System.out.println(e.toString());
			} catch (IOException e) {
				System.out.println(e.toString());
			}
			
			// Assigns the field declared at the end of the class, which createAndShowGUI later
			// removes.
			progressBar = new JProgressBar();
			
			/* build component and open */
			statusLabel = new JLabel(LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_START"));
			statusLabel.setOpaque(true);
			statusLabel.setBackground(new Color(120,150,220));
			statusLabel.setForeground(Color.WHITE);
			statusLabel.setHorizontalAlignment(JLabel.CENTER);
			statusLabel.setFont(new Font("Dialog",Font.BOLD,24));

			progressBar.setPreferredSize(new Dimension(100, 20));
			// Stays indeterminate until the polling thread posts its first value.
			progressBar.setIndeterminate(true);
			progressBar.setStringPainted(true);
			progressBar.setValue(0);
	        
			/* set root component ( main panel */
	        getContentPane().add(statusLabel, BorderLayout.CENTER);
	        getContentPane().add(progressBar, BorderLayout.SOUTH);
	        
	        // Polls roughly every 50 ms and posts each update to the event thread until the
	        // updater reports ready. For example, a progress of 96 sets the value and then
	        // switches back to indeterminate, because it is at least 95.
	        new Thread() {
				
				public void run() {

					while (updater.isReady()==false) {
						
						// The widgets are updated on the event thread.
						SwingUtilities.invokeLater(() -> {
						// The posted code reads the updater when it runs on the event thread, not
						// when it was queued.
						statusLabel.setText(updater.getStatusText());
						
						progressBar.setIndeterminate(false);
						progressBar.setValue(updater.getStatusProgress());

						if (progressBar.getValue()>=95) {
							progressBar.setIndeterminate(true);
						}
						});
							
						try {
							sleep(50);
						} catch (InterruptedException e1) {
							// An interruption is only registered and polling continues.
							Registry.registerException(e1);
						}						
					}
				}
		   	 }.start();
		}
		
	  /**
	   * Runs on the event thread, scheduled by ConnectorThread after the startup request. It wires
	   * the panel's drag controller into the glass pane and swaps the loading widgets for the
	   * panel at CENTER.
	   */
	  void createAndShowGUI(final ScheduleModelUpdater updater) {
	      
		final ClientGUIPanel cgp = new ClientGUIPanel(updater);

		glassPane.setDragController(cgp.getDragController());
		
		/* remove loading GUI */
		this.statusLabel.setVisible(false);
		getContentPane().remove(progressBar);

		
		/* set root component ( main panel */
		getContentPane().add(cgp, BorderLayout.CENTER);
		
		/* reload componenttree */
		getContentPane().validate();
		// validate is needed after the add and remove so the layout is recomputed before
		// repainting.
		getContentPane().repaint();
	}
	
	/**
	 * Gives the non-GUI layers access to the applet context for navigation and applet parameters.
	 */
	class AppletDispatcher implements Dispatcher {
	
		public void redirectTo(String absoluteUrl) {
			try {
				// absoluteUrl must be a complete absolute URL; otherwise the exception is registered and
				// nothing opens.
				URL detailPage = new URL(absoluteUrl);
				getAppletContext().showDocument(detailPage);
			 } catch (MalformedURLException e) {
				 Registry.registerException(e);
			 }
		}
		
		public String getParameter(String cKey) {
			// The ClientGUIApplet.this qualifier is required; an unqualified call would resolve to
			// this method and recurse.
			return ClientGUIApplet.this.getParameter(cKey);
		}
	}
	
	/**
	 * Created in createLoadingGUI and used by the polling thread until the updater is ready.
	 */
	JProgressBar progressBar;
}
