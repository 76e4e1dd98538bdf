/*
 * Retrieves a set of requested studies, each named with the device that owns it, by grouping them
 * under the neighbouring server that traffic to that device passes through. Each study gets a
 * StudyRetriever that is prepared in a fixed sequence of steps. Groups routed through this server
 * are then fetched locally, and each other group is sent as one HTTP request to that neighbour's
 * /archive/get.jsp. getStudies is the entry point: on failure it turns the exception into a
 * message and calls logAndCleanup. logAndCleanup reads the same m_devStudies map that
 * retrieveStudies filled, so it is only meaningful after retrieveStudies has run.
 */
package mellevex.archive;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ArchiveRetrieve {

    /**
     * One operator logger is shared by every instance and used by the static log method; its
     * facility comes from the LOG_OPER_FACILITY environment setting.
     */
    private static Syslog m_operLogger =
            new Syslog(
                    "archive_get",
                    0,
                    IMEnvBase.getEnv(
                            "LOG_OPER_FACILITY"));

    IMSession m_is;

    /**
     * m_user is the session's regID; m_target is the C-MOVE target device, or null when there is
     * none.
     */
    String m_user,
            m_target;

    /**
     * Properties of the calling peer server, or null for a local request; when present, its ID
     * property becomes the host field of each log entry.
     */
    Properties m_peerPrp;

    boolean m_isForced;

    IMScriptContext m_scriptContext;

    /**
     * Maps a neighbour server id to the retrievers routed through it. Hashtable key order is
     * unspecified, so neighbours are not processed in the order the studies arrived.
     */
    Hashtable<String, Vector<StudyRetriever>> m_devStudies;

    /**
     * constructor
     *
     * @param is
     * @param sc
     * @param peerPrp
     * @param isForced
     * @param target the C-MOVE target device
     */
    public ArchiveRetrieve(
            IMSession is,
            IMScriptContext sc,
            Properties peerPrp,
            boolean isForced,
            String target) {
        m_is = is;
        // A missing script context is replaced here so every later use of m_scriptContext can skip
        // null checks.
        m_scriptContext = (sc != null) ? sc : new IMScriptContext();
        // The session must not be null, because its regID is read straight away.
        m_user = is.regID;
        m_peerPrp = peerPrp;
        m_devStudies = new Hashtable<String, Vector<StudyRetriever>>();
        m_isForced = isForced;
        m_target = target;
    }

    /**
     * constructor
     *
     * @param is
     * @param sc
     * @param peerPrp
     * @param isForced
     */
    public ArchiveRetrieve(
            IMSession is,
            IMScriptContext sc,
            Properties peerPrp,
            boolean isForced) {
        // A null target means the remote request carries no cTarget parameter, and log entries are
        // not typed qr_move.
        this(is, sc, peerPrp, isForced, null);
    }

    /**
     * Retrieves the studies requested in the query.
     *
     * @param queryParams the properties in which the query parameters (supposedly
     *        the subset of the request parameters which are related to the
     *        query properly) are stored.
     * @return the error message, or null on success
     */
    public String getStudies(
            Properties queryParams) {
        // Stays null unless an IMException is caught, so null signals success; on success
        // logAndCleanup is not called from here.
        String retval = null;

        try {
            retrieveStudies(
                    queryParams);
        } catch (IMException ime) {
            retval = ime.getMessage();
            // A missing or empty message falls back to a generic localized text, which is both
            // logged and returned.
            if (retval == null || "".equals(retval)) {
                retval = LocalizedMessage.getSimpleMessage("ARCHIVE_GET_ERROR_RETRIEVE");
                logAndCleanup(retval);
            } else if (ime.isLocalized()) {
                // For a localized exception the message is a key, so the log gets the English text
                // while the caller gets the localized text. Compound messages are formatted with
                // their parameters and a Format array of nulls of the same length.
                if (ime.isCompound()) {
                    logAndCleanup(LocalizedMessage.getEnglishCompoundMessage(
                            retval,
                            new Format[ime.getMessageParams().length],
                            ime.getMessageParams(),
                            false));
                    retval = LocalizedMessage.getCompoundMessage(
                            retval,
                            new Format[ime.getMessageParams().length],
                            ime.getMessageParams(),
                            false);
                } else {
                    logAndCleanup(LocalizedMessage.getEnglishMessage(retval));
                    retval = LocalizedMessage.getSimpleMessage(retval);
                }
            } else {
                // A non-localized message is logged and returned as it stands.
                logAndCleanup(retval);
            }
        }

        return retval;
    }

    /**
     * Retrieves the studies from their corresponding archive devices to the
     * main local archive.
     */
    void retrieveStudies(
            Properties queryParams)
            throws IMException {
        IMEnv.debugLog("retrieveStudies()");
        String selfId = DotcomConfig.selfId();
        IMEnv.debugLog("retrieveStudies:: Iterate through studies to be retrieved:");
        String study,
                device,
                neighbourDevice;
        Vector<StudyRetriever> retrievers;
        StudyRetriever retriever;
        boolean sameDevice;


        // Each property name is a study id and its value is the owning device, for example study
        // "1.2.3" mapped to device "ARC1@srvB".
        for (Enumeration e = queryParams.propertyNames(); e.hasMoreElements(); ) {
            study = (String) e.nextElement();
            // check if this study is already staged onto the archive; a peer server asks for
            // studies that it lacks, so a study held here is still sent to it
            if (!m_isForced && m_peerPrp == null && PriorToolbox.isStagedArchive(study)) {
                // No need to even try to retrieve it
                continue;
            }
            // device must be present for every study name; a null value would fail at indexOf.
            device = queryParams.getProperty(study);
            IMEnv.debugLog("retrieveStudies:: Study: " + study + " Device: " + device);
            // determine the neighbour device
            // first, determine the host of the owner device
            int atPos = device.indexOf("@");
            // For "ARC1@srvB" the host is "srvB"; a device without '@' is taken to be the host
            // itself.
            String host = (atPos == -1) ? device : device.substring(atPos + 1);
            // then as in DICOM network routing
            sameDevice = selfId.equals(host);
            // A study owned by this server is grouped under selfId; otherwise the configuration
            // supplies the next server on the way to that host.
            neighbourDevice = (sameDevice)
                    ? selfId
                    : DotcomConfig.getConfig()
                    .getServerNameTowards(host);

            // A missing route aborts the whole request. Retrievers already created for earlier
            // studies stay in m_devStudies, so logAndCleanup still logs and cleans them up.
            if (neighbourDevice == null) {
                throw new IMException("EXCEPTION_COULD_NOT_DET_ROUTE_TWD",
                        new String[]{device});
            }

            IMEnv.debugLog("retrieveStudies:: Neighbour Device: " + neighbourDevice);
            // A neighbour's vector is created the first time a study routes through it.
            retrievers = m_devStudies.get(neighbourDevice);
            if (retrievers == null) {
                retrievers = new Vector<StudyRetriever>();
                m_devStudies.put(neighbourDevice, retrievers);
            }

            retriever = new StudyRetriever(
                    study,
                    device,
                    m_target,
                    m_user);
            // The retriever is registered before the preparation calls below, so if one of them
            // throws, this study is still covered by logAndCleanup.
            retrievers.add(retriever);

            // Every study goes through these steps in this order before any group transfer starts.
            // createOrUpdateStoreState receives null as the neighbour when the study belongs to
            // this server.
            retriever.initRetrieve();
            retriever.peerDependentSettings(
                    m_peerPrp);
            retriever.createOrUpdateStoreState((sameDevice) ? null : neighbourDevice,
                    m_isForced);
            retriever.reindexAndForwardExistingObjects(
                    m_scriptContext, m_peerPrp);
            retriever.checkGetFromOwnerDevice(
                    m_is,
                    m_scriptContext);
        }

        // now loop through the list of studies for all devices and start retrieving them

        Vector<StudyRetriever> neighbourRetrievers;
        String neighbour;
        // Groups are handled only after every study has been prepared. An exception from any group
        // stops the groups that have not yet run.
        Enumeration neighbours = m_devStudies.keys();

        while (neighbours.hasMoreElements()) {
            neighbour = (String) neighbours.nextElement();
            neighbourRetrievers = m_devStudies.get(neighbour);
            IMEnv.debugLog("retrieveStudies:: Start retrieving studies from " + neighbour);
            // The group keyed by this server's own id is fetched locally; every other key is
            // treated as a remote neighbour.
            if (selfId.equals(neighbour)) {
                retrieveFromLocalArchive(
                        neighbourRetrievers);
            } else {
                retrieveFromRemoteArchive(
                        neighbour,
                        neighbourRetrievers);
            }
        }
    }

    void retrieveFromLocalArchive(
            Vector<StudyRetriever> v)
            throws IMException {

        StudyRetriever retriever;

        for (int i = 0; i < v.size(); i++) {
            retriever = v.elementAt(i);
            // Retrievers that already report completion are skipped.
            if (!retriever.isCompleted()) {
                retriever.getFromLocalArchive(m_scriptContext);
            }
        }

    }

    void retrieveFromRemoteArchive(
            String device,
            Vector<StudyRetriever> v)
            throws IMException {
        IMEnv.debugLog("ArchiveRetrieve::retrieveFromRemoteArchive()");

        try {
            // retrieve info
            PreparedStatement pstmt = IMEnv.getDB().prepareStatement(
                    "select " +
                            "HOST, PROTOCOL" +
                            " from " +
                            IMEnvBase.getEnv("TARGETTBL") +
                            " where ID=?");
            pstmt.setString(1, device);

            ResultSet rs = pstmt.executeQuery();

            boolean ok = rs.next();

            String host;
            boolean isHttps;

            if (ok) {
                host = rs.getString("HOST");
                isHttps = "S".equals(rs.getString("PROTOCOL"));
            } else {
                // The statement and result set are closed before the exception, which then passes
                // through the IMException catch below unchanged.
                rs.close();
                pstmt.close();
                throw new IMException("EXCEPTION_ARCHIVE_NOT_FOUND_DEVICE_TABLE",
                        new String[]{device});
            }

            rs.close();
            pstmt.close();

            StringBuffer sb = new StringBuffer();

            StudyRetriever retriever;

            // Adds one cDevStudy parameter for each incomplete retriever, holding the encoded form
            // of "device study", for example "ARC1 1.2.3".
            for (int i = 0; i < v.size(); i++) {
                retriever = v.elementAt(i);
                if (!retriever.isCompleted()) {
                    IMEnv.debugLog("retrieveFromRemoteArchive Study: " + retriever.getStudy() +
                            " Device: " + retriever.getDevice());
                    sb.append("&cDevStudy=" + Helper.URLEncode(
                            retriever.getDevice() +
                                    " " +
                                    retriever.getStudy()));
                }
            }

            // When every retriever in the group is already complete, no request is sent and
            // nothing is changed.
            if (sb.length() == 0) {
                return;
            }

            if (m_user != null) {
                sb.append("&cUser=" + Helper.URLEncode(m_user));
            }

            if (m_isForced) {
                sb.append("&cForced=true");
            }

            if (m_target != null) {
                sb.append("&cTarget=" +
                        Helper.URLEncode(m_target));
            }

            // connect to the host
            // if the port number is set, use it
            String scheme = (isHttps) ? "https" : "http";
            // The port comes from this server's own environment settings for the chosen scheme,
            // not from the device table.
            String sPort = (isHttps) ?
                    IMEnvBase.getEnv("HTTPS_PORT") :
                    IMEnvBase.getEnv("HTTP_PORT");

            // An unparsable or missing port setting leaves -1, which is passed to the command as
            // it is.
            int port = -1;

            try {
                port = Integer.parseInt(sPort);
            } catch (Throwable ignored) {
            }

            Properties outProps = new Properties();
            Properties inInfo = new Properties();
            // The job context of the script context is passed along with the request.
            m_scriptContext.addJobContextTo(inInfo);

            // substring(1) drops the leading '&', so the page becomes
            // "/archive/get.jsp?cDevStudy=...&cUser=...".
            String pageName = "/archive/get.jsp" +
                    (("".equals(sb)) ? "" : "?" + sb.substring(1));

            IMRemoteHttpCommand httpRetrieve =
                    new IMRemoteHttpCommand(
                            scheme,
                            host,
                            port,
                            pageName);

            httpRetrieve.setTimeout(300000L); // five minutes

            httpRetrieve.call(
                    null,
                    inInfo,
                    outProps);

            // Stays 0 when the response code is missing or unparsable, and 0 is treated as a
            // failure to connect.
            int rCode = 0;

            try {
                rCode = Integer.parseInt(outProps.getProperty("HTTP_RESPONSE_CODE"));
            } catch (Throwable ignored) {
            }

            IMEnv.debugLog("ArchiveRetrieve::retrieveFromRemoteArchive() " +
                    host +
                    "/archive/get.jsp" +
                    " returns " +
                    rCode);

            if (rCode == 0) {
                throw new IMException("EXCEPTION_CANT_CONNECT_ARCHIVE", true);
            } else if (rCode == 200) {
                for (int i = 0; i < v.size(); i++) {
                    v.elementAt(i).setCompleted(true);
                }
            } else {
                // Any other code raises the server's response message. If that message is empty,
                // getStudies falls back to its generic error text.
                throw new IMException(
                        outProps.getProperty("HTTP_RESPONSE_MESSAGE", ""));
            }

        } catch (IMException ime) {
            throw ime;
        } catch (SQLException sqle) {
            IMEnv.debugLog("ArchiveRetrieve::retrieveFromRemoteArchive() " +
                    "An SQL error occured while getting device " +
                    "information from devices table (" + sqle.getMessage() + ").");
            throw new IMException("EXCEPTION_SQL_ERROR_INFO_DEVICE_TABLE",
                    new String[]{sqle.getMessage()});
        } catch (Throwable t) {
            IMEnv.debugLog("ArchiveRetrieve::retrieveFromRemoteArchive() " +
                    "An error occured while connecting to the archive server (" + t.getMessage() + ").");
            throw new IMException("EXCEPTION_CONNECTING_TO_ARCHIVE",
                    new String[]{t.getMessage()});
        }
    }

    /**
     * logs the status of the retrieval request for per-study actions
     * and performs necessary cleanup.
     *
     * @param msg a description of the error, if any.
     */
    void logAndCleanup(
            String msg) {
        IMEnv.debugLog("ArchiveRetrieve::logAndCleanup(" + msg + ")");

        // Walks every neighbour group that retrieveStudies registered, including groups from a run
        // that stopped partway.
        Enumeration e = m_devStudies.keys();
        String device;
        StudyRetriever retriever;
        String study;

        Vector<StudyRetriever> devStudies;

        while (e.hasMoreElements()) {
            device = (String) e.nextElement();
            devStudies = m_devStudies.get(device);
            IMEnv.debugLog("ArchiveRetrieve::logAndCleanup() device: " + device);
            if (devStudies == null) // should never happen
            {
                continue;
            }

            // success depends only on msg, so one failure message marks the whole request as
            // failed.
            boolean success = (msg == null);

            // Look if we have info from the calling peer
            String peerId = (m_peerPrp == null) ? null : m_peerPrp.getProperty("ID");

            for (int i = 0; i < devStudies.size(); i++) {
                retriever = devStudies.elementAt(i);
                study = retriever.getStudy();
                IMEnv.debugLog("ArchiveRetrieve::logAndCleanup() device: " +
                        retriever.getDevice() +
                        " study " + study);
                // log the status
                if (!success && !retriever.isCompleted()) {
                    log(m_user,
                            study,
                            peerId,
                            msg,
                            retriever.getDevice(),
                            m_target);
                } else {
                    log(m_user,
                            study,
                            peerId,
                            null,
                            retriever.getDevice(),
                            m_target);
                }

                // Every retriever is cleaned up, with true passed to cleanup when the request
                // failed.
                retriever.cleanup(!success);
            }
        }
    }

    /**
     * adds an entry to the logger
     *
     * @param user
     * @param study
     * @param host
     * @param msg
     * @param device context of log entry. could be device name or
     *        device@host
     * @param targetDevice C-MOVE target (optional)
     */
    private static void log(
            String user,
            String study,
            String host,
            String msg,
            String device,
            String targetDevice) {

        // For a name@host device, success entries are not logged at all. Failures get the device
        // appended, so "timeout" becomes "timeout[ARC1@srvB]".
        int atPos = device.indexOf("@");
        if (atPos != -1) {
            if (msg == null) {
                return;
            } else {
                msg = msg + "[" + device + "]";
            }
        }

        // An entry with a null message is logged at level 6, and one with a message at level 3.
        int logLevel = (msg == null) ?
                6 : 3;

        String pname = null,
                pid = null,
                accno = null,
                studydt = null,
                modality = null,
                stydescr = null;

        // Plain devices log as archive_get and name@host devices as qr_get. Any non-null target
        // overrides both with qr_move and records the target.
        String type = (atPos == -1) ? "archive_get" : "qr_get";
        String movetarget = "";
        if (targetDevice != null) {
            type = "qr_move";
            movetarget = "targetDevice:" + targetDevice;
        }

        // Patient and study details are looked up by study UID. If there is no row or an SQL error
        // occurs, those fields stay null and the entry is still logged.
        try {
            // retrieve info
            PreparedStatement pstmt = IMEnv.getDB().prepareStatement(
                    "select PNAME, PID, ACCNO, THEDATE, THETIME, MODALITY, STYDESCR" +
                            " from " +
                            IMEnvBase.getEnv("ARCHIVETBL") +
                            " where STYIUID=?");
            pstmt.setString(1, study);

            ResultSet rs = pstmt.executeQuery();

            if (rs.next()) {
                pname = rs.getString("PNAME");
                pid = rs.getString("PID");
                accno = rs.getString("ACCNO");
                studydt = rs.getString("THEDATE");
                if (studydt != null && !"".equals(studydt)) {
                    // The date and time are joined with an underscore, but only when a date is
                    // present.
                    studydt += "_" + rs.getString("THETIME");
                }
                modality = rs.getString("MODALITY");
                stydescr = rs.getString("STYDESCR");
            }

            rs.close();
            pstmt.close();
        } catch (SQLException sqle) {
        }

        // A null or empty user is recorded as "system".
        String logUser = (user == null || "".equals(user)) ? "system" : user;

        OperLogEntry ole = new OperLogEntry(
                OperLogEntry.LEVEL.STUDY,
                type);

        ole.setField(OperLogEntry.FIELD.USER, logUser);
        ole.setField(OperLogEntry.FIELD.STUDY, study);
        ole.setField(OperLogEntry.FIELD.PNAME, pname);
        ole.setField(OperLogEntry.FIELD.MODALITY, modality);
        ole.setField(OperLogEntry.FIELD.HOST, host);
        ole.setField(OperLogEntry.FIELD.MESSAGE, msg);
        ole.setField(OperLogEntry.FIELD.PID, pid);
        ole.setField(OperLogEntry.FIELD.ACCNO, accno);
        ole.setField(OperLogEntry.FIELD.STUDYDATE, studydt);
        ole.setField(OperLogEntry.FIELD.STUDYDESCR, stydescr);
        ole.setField(OperLogEntry.FIELD.MOVETARGET, movetarget);

        ole.log(
                m_operLogger,
                logLevel);
    }
}
