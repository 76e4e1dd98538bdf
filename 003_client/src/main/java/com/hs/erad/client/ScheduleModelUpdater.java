/*
 * Keeps the scheduling calendar's client-side state in step with the server by turning each
 * request into a UnitOfWork that fetches a Message through the Communicator. Reference lists are
 * fetched once at startup on the caller's thread, while order requests run on their own threads; a
 * background SchedulerThread also re-fetches orders for the current period each time the update
 * interval elapses. Every reply goes through setResults, which stops on logout or an admin version
 * mismatch and drops the reply if a newer job has since been submitted. Otherwise it updates
 * DBModel, the result table and the status fields under m_resultMutex, and then informs the
 * ResultListener outside that lock.
 */
package com.hs.erad.client;

import com.hs.erad.LocalizedHandler;
import com.hs.erad.model.Exam;
import com.hs.erad.model.Facility;
import com.hs.erad.model.Format;
import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.Order;
import com.hs.erad.model.Procedure;
import com.hs.erad.model.Reason;
import com.hs.util.DateTimeUtilities;
import com.hs.util.PatientNameFormatter;
import com.hs.util.StringUtilities;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Model for Scheduling Calendar screens. Stores information for order
 * manipulation and screen representation.
 */
public class ScheduleModelUpdater {
    /**
     * Values the server puts in the result area; the handlers below compare them with the reply
     * ignoring case.
     */
    public static final String STATUS_OK = "OK";
    public static final String STATUS_ERROR = "ERROR";
    public static final String STATUS_WARNINGS = "VALIDATEWARNINGS";
    public static final String STATUS_ERRORS = "VALIDATEERRORS";
    public static final String STATUS_OCCUPIED = "OCCUPIED";
    public static final String STATUS_NOTCURRENT = "NOTCURRENT";
    public static final String STATUS_BLOCKED = "BLOCKED";
    public static final String STATUS_DOUBLE = "DOUBLE";

    /**
     * Static, so the last schedule or unschedule page and its order index are shared by all
     * instances and are kept when a new updater is built; only submitScheduleJob and
     * submitUnscheduleJob set them.
     */
    private static String lastAction;
    private static String lastActionOrder;

    // external references    
    Communicator m_communicator;
    Dispatcher m_dispatcher;

    /**
     * Current period bounds set by setPeriod; the periodic poll, createBlock, rescheduleOrder and
     * unscheduleOrder all send them to the server.
     */
    long m_periodStart;
    long m_periodEnd;

    boolean m_statusReady; // server status ok
    String m_statusText; // current status text
    int m_progress; // current status progress in %

    /**
     * The server result; see the STATUS_* constants.
     */
    String m_resultMessage;

    /**
     * Error in case of result is an error.
     */
    String m_resultError;

    /**
     * Latest server time received; only ever moves forward.
     */
    long m_serverTime;

    /**
     * Table built from the latest accepted reply; it is read and written only while holding
     * m_resultMutex.
     */
    private Collection m_resultTable;
    private final Object m_resultMutex;
    /**
     * Receives order results; it is called after m_resultMutex is released, so its callbacks run
     * without that lock.
     */
    private ResultListener m_resultListener;

    /**
     * The most recently submitted job, guarded by this object's lock; setResults ignores replies
     * from any other job.
     */
    UnitOfWork m_currentJob;
    /**
     * Time in milliseconds at which the scheduler thread next polls; it is read and written under
     * this object's lock.
     */
    long m_nextUpdate;
    private final long m_updateInterval;
    /**
     * Must be set before any reply carrying validation warnings, validation errors or ERROR
     * arrives, because the handlers call it without a null check.
     */
    WarningsListener m_warningListener;

    private final SchedulerThread m_schedulerThread;

    /**
     * Set by checkForLogout and never cleared in this class, so once a logout reply arrives every
     * later reply is ignored.
     */
    private boolean loggingOut;

    public ScheduleModelUpdater(final Communicator communicator, final Dispatcher dispatcher) {
        m_communicator = communicator;
        m_dispatcher = dispatcher;
        // The interval must be read before delayNextUpdate runs, since that method adds it to the
        // current time.
        m_updateInterval = communicator.getFrequency();

        // Pushes the first poll one full interval into the future.
        delayNextUpdate();

        m_statusReady = false;
        m_resultMutex = new Object();
        // A placeholder job is the current one until the first request is submitted.
        m_currentJob = new UnitOfWork("", Object.class);
        m_schedulerThread = new SchedulerThread();
        // The thread starts before the parameters below are loaded, but it only polls after
        // doStartupRequest sets m_statusReady.
        new Thread(m_schedulerThread).start();

        String context = m_dispatcher.getParameter(communicator.getContextName());
        DBModel.setContext((context == null) ? "" : context);

        DBModel.setServerBase(m_dispatcher.getParameter(communicator.getServerBaseName()));

        DBModel.setUserRights(m_dispatcher.getParameter(communicator.getUserRightsName()));

        final String adminVersion = m_dispatcher.getParameter(communicator.getAdminVersionName());
        // DBModel keeps its values between constructions, so a stored user ID that differs from
        // the new one means another user has logged in and the page is restarted.
        final String lastUser = DBModel.getUserID();
        final String currentUser = m_dispatcher.getParameter(communicator.getUserIDName());
        DBModel.setUserID(currentUser);
        if (lastUser != null && !lastUser.equals(currentUser)) {
            // there is a change in user ID. We should go for reload of the page.
            ClientGUIApplet.INSTANCE.restart(false);
        }

        // Versions are compared as strings, so "10" sorts below "9"; only a version that sorts
        // higher marks the cached lists for reloading in doStartupRequest.
        if (DBModel.getAdminVersion() == null) {
            // is it first loading then use this.
            DBModel.setAdminVersion(adminVersion);
        } else if (DBModel.getAdminVersion().compareTo(adminVersion) < 0) {
            // there is higher version of data; mark the model for reloading.
            DBModel.setInitialized(false);
            DBModel.setAdminVersion(adminVersion);
        }
    }

    /**
     * Must be called to release scheduler thread
     */
    public void stopMeNow() {
        m_schedulerThread.stopMeNow();
    }

    public void setWarningListener(WarningsListener listener) {
        m_warningListener = listener;
    }

    /**
     * The start is reduced with DateTimeUtilities.extractDate, and the end is that value plus the
     * given number of days; for example days = 7 gives a period reaching seven days past the
     * reduced start.
     */
    public void setPeriod(final long start, final int days) {
        m_periodStart = DateTimeUtilities.extractDate(start);
        m_periodEnd = DateTimeUtilities.addDays(m_periodStart, days);
    }

    public void setResultListener(ResultListener listener) {
        m_resultListener = listener;
    }

    /**
     * Executes requests at application startup.
     *
     * @return always <code>true</code> once the startup requests are done.
     */
    public boolean doStartupRequest() {
        // Lists are fetched only on first load, or after the constructor found a higher admin
        // version and cleared the initialized flag.
        if (!DBModel.isInitialized()) {
            // Identifier lists
            setStatusProgress(0);
            DBModel.getInstance().setFacilities(getFacilities());

            setStatusProgress(20);
            DBModel.getInstance().setModalities(getModalities());

            setStatusProgress(40);
            DBModel.getInstance().setProcedures(getProcedures());

            setStatusProgress(60);
            DBModel.getInstance().setExams(getExams());

            setStatusProgress(80);
            // The reasons and formats results are not stored here; handleReasonsArea and
            // handleFormatsArea record their data in DBModel while the reply is processed.
            getReasons();

            setStatusProgress(90);
            getFormats();

            setStatusProgress(95);
            setStatusText("Initializing GUI...");
            DBModel.setInitialized(true);
        }

        // Set even when nothing had to be loaded, which lets the scheduler thread start polling.
        m_statusReady = true;
        return m_statusReady;
    }

    public boolean isReady() {
        return m_statusReady;
    }

    public String getStatusText() {
        return m_statusText;
    }

    public void setStatusText(String text) {
        m_statusText = text;
    }

    public int getStatusProgress() {
        return m_progress;
    }

    public void setStatusProgress(int progress) {
        m_progress = progress;
    }

    public int getFrequency() {
        return m_communicator.getFrequency();
    }

    /**
     * Submits a getFacilities job.
     */
    public Collection<Facility> getFacilities() {
        // Each loader sets a status text, runs a synchronous request on the caller's thread and
        // then reads the shared result table, which by then holds this reply's rows unless another
        // job's reply replaced them first.
        setStatusText(LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_LOADING_FACILITIES"));
        submitGetFacilitiesJob();
        return getResultTable();
    }

    /**
     * Submits a getReasons job.
     */
    public Collection<Reason> getReasons() {
        setStatusText(LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_LOADING_REASONS"));
        submitGetReasonsJob();
        return getResultTable();
    }

    /**
     * Submits a getModalities job
     */
    public Collection<ModalityInterface> getModalities() {
        setStatusText(LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_LOADING_MODALITIES"));
        submitGetModalitiesJob();
        return getResultTable();
    }

    /**
     * Submits a getProcedures job
     */
    public Collection<Procedure> getProcedures() {
        setStatusText(LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_LOADING_PROCEDURES"));
        submitGetProceduresJob();
        return getResultTable();
    }

    /**
     * Submits a getExams job.
     */
    public Collection<Exam> getExams() {
        setStatusText(LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_LOADING_EXAMS"));
        submitGetExamsJob();
        return getResultTable();
    }

    /**
     * Submits a getFormats job.
     */
    public Collection<Format> getFormats() {
        setStatusText(LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_LOADING_FORMATS"));
        submitGetFormatsJob();
        return getResultTable();
    }

    /**
     * Submits a getState job.
     */
    public Collection<Order> getOrders(final long start, final long end) {
        setStatusText(LocalizedHandler.getSimpleMessage("CALENDAR_APPLET_LOADING_ORDERS"));
        // The request runs synchronously, so the orders are in the result table when this method
        // reads it.
        submitGetStateJob(start, end, false);
        return getResultTable();
    }

    public void createBlock(Map<String, Object> blockParams) {
        // Uses the stored period so the server can return the refreshed orders for the range on
        // screen.
        submitCreateBlockJob(blockParams, m_periodStart, m_periodEnd);
    }

    public void rescheduleOrder(String orderIndex, long newFacility, String newRoom,
            long newTime, long forceTimeSlot, String reason) {
        submitScheduleJob(orderIndex, newFacility, newRoom, newTime, forceTimeSlot,
                m_periodStart, m_periodEnd, reason);
    }

    public void unscheduleOrder(String orderIndex, long originalResource, String reason) {
        submitUnscheduleJob(orderIndex, originalResource, m_periodStart, m_periodEnd, reason);
    }

    /**
     * Submits a getState job immediately.
     *
     * @param start the start time period.
     * @param days the length of time period.
     */
    public void getOrdersForced(final long start, final int days) {
        // Despite its name the request is asynchronous; the new period also becomes the range used
        // by later polls.
        setPeriod(start, days);
        submitGetStateJob(m_periodStart, m_periodEnd, true);
    }

    synchronized void delayNextUpdate() {
        // Synchronized so the scheduler thread reads a consistent value; for example an interval
        // of 30000 sets the next poll 30 seconds from now.
        m_nextUpdate = System.currentTimeMillis() + m_updateInterval;
    }

    private void handleResultArea(final String result, final String error) {
        // The error is stored before the status check so the logged exception can include it.
        this.m_resultError = error;

        m_resultMessage = result;
        if (STATUS_ERROR.equalsIgnoreCase(m_resultMessage)) {
            Registry.registerException("Result is " + m_resultMessage
                    + System.getProperty("line.separator") + "Error: " + m_resultError);
        }

        // Any non-empty error area is logged, even when the status is not ERROR.
        if (m_resultError.length() > 0) {
            Registry.registerException("Error:" + m_resultError);
        }
    }

    private boolean handleWarningsArea(final String result, final List<String> errors, final List<String> warnings) {
        // Defaults to true, so only a listener declining the warnings stops the results from
        // reaching the ResultListener.
        boolean doContinue = true;
        m_resultMessage = result;

        if (STATUS_WARNINGS.equalsIgnoreCase(m_resultMessage)) {
            // The listener's answer decides whether processing continues, and the joined warnings
            // replace the error text set by handleResultArea.
            doContinue = m_warningListener.warn(warnings);
            m_resultError = StringUtilities.join(warnings);
        }

        // Validation errors are shown but leave doContinue true.
        if (STATUS_ERRORS.equalsIgnoreCase(m_resultMessage)) {
            m_warningListener.error(errors);
            m_resultError = StringUtilities.join(errors);
        }

        return doContinue;
    }

    private void handleErrorsArea(String result, final String errorMessage) {
        m_resultMessage = result;

        // show when we get ERROR message from the server
        if (STATUS_ERROR.equalsIgnoreCase(m_resultMessage)) {
            m_warningListener.error(errorMessage);
        }
    }

    private void handleFormatsArea(final Message state) {
        String timeFormat = state.getTimeFormatArea();
        // A blank or missing format keeps the one already in DBModel.
        if ((timeFormat != null) && !"".equals(timeFormat.trim())) {
            DBModel.setTimeFormat(timeFormat);
        }

        String dateFormat = state.getDateFormatArea();
        if ((dateFormat != null) && !"".equals(dateFormat.trim())) {
            DBModel.setDateFormat(dateFormat);
        }

        // Name formats are applied whenever present, with no blank check.
        String[] nameFormat = state.getNameListFormat();
        if (nameFormat != null) {
            PatientNameFormatter.setShortFormat(nameFormat);
        }

        nameFormat = state.getNameCommonFormat();
        if (nameFormat != null) {
            PatientNameFormatter.setLongFormat(nameFormat);
        }
    }

    private void handleReasonsArea(final Message state) {
        String reasons = state.getReasonsArea();
        if (reasons != null) {
            // The area holds tab-separated reasons; for example "A\tB" adds "A" and "B".
            DBModel.addReasons(reasons.split("\t"));
        }
    }

    private boolean handleListsArea(final Message state) {
        String listsString = state.getListsArea();
        String selectedListIndex = state.getSelectedListArea();
        // Whitespace-only text is not stored, yet the return value below still reports true for
        // it; for example "  " returns true without changing the lists.
        if (listsString != null && listsString.trim().length() > 0) {
            DBModel.setLists(listsString.split("\t"), selectedListIndex);
        }

        // The caller passes this flag to the ResultListener as the lists indicator.
        return ((listsString != null) && !("".equals(listsString)));
    }

    private boolean handleReloadArea(final Message state) {
        // Only the exact lowercase text "true" requests a reload; "TRUE" gives false.
        return "true".equals(state.getReloadArea());
    }

    private void parseServerTime(final String time) {
        long serverTime = 0;
        try {
            // When the server sends no time, a fixed token is parsed instead.
            if (StringUtilities.isNull(time)) {
                serverTime = DateTimeUtilities.parseDateTime("_").getTime();
            } else {
                serverTime = DateTimeUtilities.parseDateTime(time).getTime();
            }
        } catch (ParseException e) {
            Registry.registerException("Server time parse exception: \n" + e.getMessage());
        }

        // A failed parse leaves serverTime at 0, which this check ignores; an older time is also
        // ignored, so m_serverTime never moves backwards.
        if (serverTime != 0 && serverTime > m_serverTime) {
            m_serverTime = serverTime;
        }
    }

    /**
     * Checks whether the message carries the auth header; if so loads
     * the logout web page.
     * @param state the Message to check.
     */
    void checkForLogout(Message state) {
        // The presence of the header is all that matters, whatever its value.
        if (state.getHeader(m_communicator.getAuthHeader()) != null) {
            loggingOut = true;
            m_dispatcher.redirectTo(
                    m_communicator.getLogoutPage(DBModel.getServerBase()));
        }
    }

    /**
     * Checks whether admin version problem error message is returned.
     * if so tries to reload page with higher admin data version.
     * @param state the message to check.
     * @return <code>true</code> if result area shows version problem.
     */
    boolean checkForAdminVersionProblem(Message state) {
        // Exact, case-sensitive match on the result area.
        if (!"ADMINVERSIONPROBLEM".equals(state.getResultArea())) {
            // no version problem, so leave version as it is.
            return false;
        }

        final ClientGUIApplet applet = ClientGUIApplet.INSTANCE;

        // Stores the required version before restarting, so the restarted applet compares against
        // it.
        DBModel.setAdminVersion(state.getAdminVersionNeededArea());
        // no more polls while the restart message is open
        stopMeNow();
        // we get higher version of application data
        // then we need to reload page   
        applet.restart(true);
        return true;
    }

    void setResults(Message state, Class<?> builderType, UnitOfWork work) {
        // Processing follows a fixed order: logout, admin version and stale-job checks come first,
        // because a reply that fails any of them must not touch DBModel or the result table.
        DBModel.resetLastAccess();

        // checkForLogout can set the loggingOut flag
        checkForLogout(state);
        // The flag may already be set by an earlier reply; either way nothing more is processed.
        if (loggingOut) {
            return;
        }

        // Admin version check will be done at everytime before
        // using any result from server site.
        if (checkForAdminVersionProblem(state)) {
            return;
        }

        synchronized (this) {
            // UnitOfWork does not override equals, so this is an identity check: a reply for a job
            // replaced by a newer submission is dropped.
            if (!m_currentJob.equals(work)) {
                System.out.println("Giving up... Request is changed");
                return;
            }
        }

        boolean bProceed;
        boolean bLists;
        boolean bReload;
        Collection resultTable;
        String resultMessage;

        // Synch for the result table
        synchronized (m_resultMutex) {
            // result status and error
            handleResultArea(state.getResultArea(), state.getErrorArea());
            // warning errors.            
            bProceed = handleWarningsArea(state.getResultArea(), state.getSchedulingErrors(), state.getSchedulingWarnings());

            // formats
            handleFormatsArea(state);

            // reasons
            handleReasonsArea(state);

            // lists
            bLists = handleListsArea(state);

            // update server time
            parseServerTime(state.getServerTimeArea());

            // construct result table
            m_resultTable = m_communicator.getAbstractValues(state, m_communicator.getBuilder(builderType));

            // show when we get ERROR message from the server
            handleErrorsArea(state.getResultArea(), state.getErrorArea());
            // reload flag
            bReload = handleReloadArea(state);
            // Copies are taken inside the lock so the listener call below sees one consistent
            // reply even if another thread processes a newer one.
            resultTable = m_resultTable;
            resultMessage = m_resultMessage;
        }

        // Only empty tables or tables of Order objects reach the listener, so startup lists such
        // as facilities never trigger resultsReady, and neither does a reply whose warnings were
        // declined.
        if (m_resultListener != null && bProceed && (resultTable == null
                || resultTable.isEmpty() || resultTable.iterator().next() instanceof Order)) {
            m_resultListener.resultsReady(m_serverTime, resultMessage, resultTable, bLists, bReload);
        }
    }

    void setAsyncResults(Message state, Class<?> builderType, UnitOfWork work) {
        // Unlike setResults, this path skips the admin version and current-job checks, so every
        // reply that reaches it is processed.
        DBModel.resetLastAccess();
        // checkForLogout can set the loggingOut flag
        checkForLogout(state);
        if (loggingOut) {
            return;
        }

        boolean bProceed;
        Collection resultTable;
        String resultMessage;
        // Warnings are handled before the result area here, so handleResultArea overwrites the
        // joined warnings with the error area.
        synchronized (m_resultMutex) {
            // warning errors
            bProceed = handleWarningsArea(state.getResultArea(), state.getSchedulingErrors(), state.getSchedulingWarnings());

            // result status and error
            handleResultArea(state.getResultArea(), state.getErrorArea());

            // update server time
            parseServerTime(state.getServerTimeArea());

            // construct result table
            m_resultTable = m_communicator.getAbstractValues(state, m_communicator.getBuilder(builderType));

            // show when we get ERROR message from the server
            handleErrorsArea(state.getResultArea(), state.getErrorArea());
            resultTable = m_resultTable;
            resultMessage = m_resultMessage;
        }

        // The table's content type is not checked on this path.
        if (m_resultListener != null && bProceed) {
            m_resultListener.asyncResultsReady(m_serverTime, resultMessage, resultTable);
        }
    }

    public Collection getResultTable() {
        synchronized (m_resultMutex) {
            // Read under the mutex so callers never see a table while a reply is being processed.
            return m_resultTable;
        }
    }

    /**
     * Runs the request on the calling thread, so the method returns only after setResults has
     * finished.
     */
    private void submitJob(String page, Class<?> builderType) {
        UnitOfWork u = new UnitOfWork(page, builderType);
        synchronized (this) {
            m_currentJob = u;
            // An order fetch resets the poll timer, so a manual refresh postpones the next
            // automatic poll by a full interval.
            if (builderType.equals(Order.class)) {
                delayNextUpdate();
            }
        }
        u.run();
    }

    /**
     * Same registration as submitJob, but the request runs on a new thread; because the job
     * becomes current first, a reply from an older in-flight job is dropped.
     */
    private void submitThreadedJob(String page, Class<?> builderType) {
        UnitOfWork u = new UnitOfWork(page, builderType);
        synchronized (this) {
            m_currentJob = u;
            if (builderType.equals(Order.class)) {
                delayNextUpdate();
            }
        }

        new Thread(u).start();
    }

    /**
     * Runs a synchronous request for retrieving facilities.
     */
    public void submitGetFacilitiesJob() {
        submitJob(
                m_communicator.getFacilitiesPage(
                DBModel.getServerBase(), DBModel.getContext()), Facility.class);
    }

    /**
     * Runs a synchronous request for retrieving reasons.
     */
    public void submitGetReasonsJob() {
        submitJob(
                m_communicator.getReasonsPage(
                DBModel.getServerBase(), DBModel.getContext()), Reason.class);
    }

    /**
     * Runs a synchronous request for retrieving modalities.
     */
    public void submitGetModalitiesJob() {
        submitJob(
                m_communicator.getModalitiesPage(
                DBModel.getServerBase(), DBModel.getContext()), ModalityInterface.class);
    }

    /**
     * Runs a synchronous request for retrieving procedures
     */
    public void submitGetProceduresJob() {
        submitJob(
                m_communicator.getProceduresPage(
                DBModel.getServerBase(), DBModel.getContext()), Procedure.class);
    }

    /**
     * Runs a synchronous request for retrieving exams.
     */
    public void submitGetExamsJob() {
        submitJob(
                m_communicator.getExamsPage(
                DBModel.getServerBase(), DBModel.getContext()), Exam.class);
    }

    /**
     * Runs a synchronous request for retrieving formats.
     */
    public void submitGetFormatsJob() {
        submitJob(
                m_communicator.getFormatsPage(
                DBModel.getServerBase(), DBModel.getContext()), Format.class);
    }

    /**
     * Creates a request for retrieving state, on a new thread if async is set.
     */
    public void submitGetStateJob(final long start, final long end, final boolean async) {
        // The DBModel.hadUserAction flag is passed along with the period and context to build the
        // orders page.
        String page = m_communicator.getOrdersPage(
                DBModel.getServerBase(), start, end, DBModel.hadUserAction(), DBModel.getContext());

        // async chooses between a background thread and the caller's thread; both register the job
        // as current and delay the next poll.
        if (async) {
            submitThreadedJob(page, Order.class);
        } else {
            submitJob(page, Order.class);
        }
    }

    public void resubmitLastAction() {
        // Replays the page stored by the last schedule or unschedule call on a background thread.
        String page = m_communicator.rebuildSchedulingPage(lastAction);
        submitThreadedJob(page, Order.class);
    }

    public void submitCreateBlockJob(Map<String, Object> blockParams, long periodStart, long periodEnd) {
        String page = m_communicator.getCreateBlockPage(blockParams, periodStart, periodEnd, DBModel.getContext());
        submitThreadedJob(page, Order.class);
    }

    public void submitUnscheduleJob(String orderIndex, long originalResource, long periodStart,
            long periodEnd, String reason) {
        // The page and order index are remembered statically so resubmitLastAction and
        // getLastActionOrderID can use them.
        String page = m_communicator.getUnschedulePage(
                DBModel.getServerBase(), orderIndex, originalResource, periodStart, periodEnd, DBModel.getContext(), reason);
        lastAction = page;
        lastActionOrder = orderIndex;
        submitThreadedJob(page, Order.class);
    }

    public void submitScheduleJob(String orderIndex, long newFacility, String newRoom, long newTime,
            long forceTimeSlot, long periodStart, long periodEnd, String reason) {
        String page = m_communicator.getSchedulePage(
                DBModel.getServerBase(), orderIndex, newFacility, newRoom, newTime, forceTimeSlot, periodStart, periodEnd, DBModel.getContext(), reason);
        lastAction = page;
        lastActionOrder = orderIndex;
        submitThreadedJob(page, Order.class);
    }

    public void submitChangeList(String list) {
        String page = m_communicator.getListsPage(DBModel.getServerBase(), DBModel.getContext(), list);
        submitThreadedJob(page, Order.class);
    }

    /**
     * Returns the index from the most recent schedule or unschedule call, or null before any.
     */
    public String getLastActionOrderID() {
        return lastActionOrder;
    }

    /**
     * Each navigation method leaves the applet for a server page built from the stored server base
     * and context.
     */
    public void goToFiltersPage() {
        String filterPath = m_communicator.getFilterPage(
                DBModel.getServerBase(), DBModel.getContext());
        m_dispatcher.redirectTo(filterPath);
    }

    public void goToSortPage() {
        String sortPath = m_communicator.getSortPage(
                DBModel.getServerBase(), DBModel.getContext());
        m_dispatcher.redirectTo(sortPath);
    }

    public void goToListPage() {
        String pageUrl = m_communicator.getListPage(
                DBModel.getServerBase(), DBModel.getContext());
        m_dispatcher.redirectTo(pageUrl);
    }

    /**
     * Used to post a request.
     */
    class UnitOfWork implements Runnable {
        /**
         * Page sent to the server and the model type whose builder turns the reply into the result
         * table.
         */
        private final String m_page;
        private final Class<?> m_klass;
        /**
         * True sends the reply through setResults and its checks; the two-argument constructor
         * defaults it to true.
         */
        private final boolean m_bsync;
        /**
         * Creation time in milliseconds, used only by toString to tell jobs apart in logs.
         */
        private final long m_lts;

        UnitOfWork(String page, Class<?> klass, boolean bsync) {
            m_page = page;
            m_klass = klass;
            m_bsync = bsync;
            m_lts = System.currentTimeMillis();
        }

        UnitOfWork(String page, Class<?> klass) {
            this(page, klass, true);
        }

        @Override
        public void run() {
            try {
                System.out.println("Requesting " + m_page);
                // Blocks until the server replies or an IOException is thrown.
                Message state = m_communicator.request(m_page);
                if (m_bsync) {
                    setResults(state, m_klass, this);
                } else {
                    setAsyncResults(state, m_klass, this);

                }
            } catch (IOException e) {
                // On a failed request an empty Message goes through setAsyncResults, which skips
                // the current-job check, so the listener is still told even if a newer job exists.
                Registry.registerException("Error:" + e.getMessage());
                // report the failure with an empty message
                setAsyncResults(new Message(), m_klass, this);
            }
        }

        @Override
        public String toString() {
            return "UOW: " + m_lts + " page: " + m_page;
        }
    }

    /**
     * Used to run the scheduler thread.
     */
    class SchedulerThread implements Runnable {
        /**
         * Volatile so stopMeNow, called from another thread, is seen by the loop on its next
         * check.
         */
        private volatile boolean m_shouldRun = true;

        public void stopMeNow() {
            m_shouldRun = false;
        }

        @Override
        public void run() {
            // Exits within about one 100 ms sleep after stopMeNow is called.
            while (m_shouldRun) {
                try {
                    long nextUpdate;
                    // Read the next update time under the updater's lock.
                    synchronized (ScheduleModelUpdater.this) {
                        // The lock is held only to read the time, not while the request is
                        // submitted.
                        nextUpdate = m_nextUpdate;
                    }

                    // If we have reached our time for an update, get the state; not before the
                    // startup requests are done, whose responses a poll would replace.
                    if (m_statusReady && System.currentTimeMillis() >= nextUpdate) {
                        // Resetting the timer before submitting keeps the loop from polling again
                        // on its next 100 ms pass while the request is still pending.
                        delayNextUpdate();
                        // Polls the stored period on a background thread; for example with a 30000
                        // ms interval and no manual refreshes, a poll starts about every 30
                        // seconds, up to 100 ms late.
                        submitGetStateJob(m_periodStart, m_periodEnd, true);
                    }

                    // Checking every 100 ms bounds how late a poll can start and how long stopping
                    // takes.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Registry.registerException("Error:" + e.getMessage());
                }
            }
        }
    }

}
