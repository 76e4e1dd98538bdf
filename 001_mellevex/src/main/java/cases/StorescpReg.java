/*
 * Pre-registers one received DICOM object so that it can be fully registered afterwards. The work
 * ends either by dropping the object or by moving it into the study's repository directory.
 * parseArguments turns the command line into a Properties object, and runCommand reads that object
 * back. runCommand identifies the sending device from database tables and creates or updates the
 * study's StoreState. It then filters out obsolete, identical or older copies, places the file
 * with a copy-and-rename, and launches child tasks for DcReg, storage commitment, auto-forward and
 * auto-retrieve. One StoreState instance is handed to the helper methods during a run, and the
 * Properties object also carries a flag that keeps auto-retrieve from being triggered twice.
 * cleanup and the descriptive overrides read only the parsed properties.
 */
package cases;

import mellevex.dicom.DicomElement;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomSequence;
import mellevex.dicom.RegisterDicomFile;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Overrides the IMScript hooks. parseArguments fills the properties, and runCommand returns 0 on
 * success, 1 for failures it treats as retryable, or 125 for bad environment, parameters or a
 * missing temp file. cleanup, toPrintString, getWatsonMessage, getProperty and getResources
 * describe or finish the task from the same properties.
 */
public class StorescpReg extends IMScript {
    /**
     * Flag properties are compared against this exact string, so an absent flag or any other value
     * counts as off.
     */
    private static final String TRUE = "true";

    // Parameter names
    private static final String STUDY = "study";
    private static final String FILE = "file";
    private static final String SENDERDEVICE = "senderDevice";
    private static final String SENDERADDR = "senderAddr";
    private static final String SENDERAE = "senderAE";
    /**
     * Not set directly by an option; parseArguments derives it from IMAGE_TMP, the study and the
     * file name.
     */
    private static final String TEMPFILENAME = "tempFileName";
    private static final String ISDIRECT = "isDirect";
    private static final String DOUBLECHECK = "doublecheck";
    private static final String DONTCLEANUP = "dontcleanup";
    /**
     * Set by -l; it chooses the shorter temp file name without the study prefix.
     */
    private static final String ISLEGACYOPT = "legacyoptions";
    /**
     * Always present after parseArguments, because it is preset to NONE before the options are
     * read.
     */
    private static final String REINDEX = "reindex";

    // Values of the reindex parameter
    private static final String NONE = "NONE";
    /**
     * Set by -r. A full reindex skips the move-and-compare steps, but auto-forward and
     * auto-retrieve still run.
     */
    private static final String FULL = "FULL";
    /**
     * Set by -e and by -x. Besides skipping the move, this mode also suppresses auto-forward and
     * auto-retrieve.
     */
    private static final String DATABASE = "DATABASE";

    /**
     * Property key set only by -x. runCommand turns it into the DELTA_DCREG_CHECKINTEGRITY option
     * for startDcreg.
     */
    private static final String DCFIXALL = "DcFixall";

    /**
     * One logger shared by all instances of the task, with its facility taken from the
     * LOG_FACILITY environment variable.
     */
    private static Syslog GENLOGGER = new Syslog("StorescpReg", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    // Cases directory name
    private static final String CASES;

    /**
     * Read under a lock at the start of each runCommand; while it is true, the DEBUG traces and
     * the extra store state reloads are enabled.
     */
    private static Boolean SHOULDDEBUG;

    static {
        // CASES becomes the last path component of CASES_HOME, for example "/opt/x/cases" becomes
        // "cases". It is used as the class prefix for the CommitmentSender and DcAutoForward child
        // tasks. A value without a slash is kept whole.
        String tmp = IMEnvBase.getEnv("CASES_HOME");
        int idx = tmp.lastIndexOf('/');
        if (idx != -1)
            tmp = tmp.substring(idx + 1);
        CASES = tmp;

        SHOULDDEBUG = new Boolean(true);
    }

    /**
     * Registers every child task name used by this class under a fixed numeric id. runCommand
     * calls it first, so the ids exist before any createChildTask call uses these names.
     */
    static
    void setChildIDs(IMScriptContext context) {
        context.setChildID("DCREG", 1);
        context.setChildID("AUTO_FORWARD", 2);
        context.setChildID("AUTO_RETRIEVE", 3);
        context.setChildID("SET_STUDY_PROPERTY", 4);
        context.setChildID("COMMITMENT_SENDER", 5);
        context.setChildID("STEAL_STUDY_OWNERSHIP", 6);
        context.setChildID("MOVE_LATE_OBJECT", 7);
    }

    /**
     * Returns a parsed DicomParser, or null when parse() reports failure or anything is thrown,
     * after logging the reason. Callers have to handle a null result.
     */
    static
    DicomParser parseDicomObject(String file) {
        DicomParser dp = null;
        try {
            dp = new DicomParser(file);

            if (!dp.parse()) {
                GENLOGGER.syslog(3, "DICOM file parser returned error for " + file);
                dp = null;
            }
        }
        catch (Throwable t) {
            GENLOGGER.syslog(3, "Exception while parsing " + file + ": " + Helper.throwable2String(t));
            dp = null;
        }
        return dp;
    }

    /**
     * Reads one element as a long. Any failure, such as a missing dataset or element, a null value
     * or a non-numeric string, yields 0, so a missing version number compares as 0.
     */
    static
    long getLong(DicomParser dp, int g, int e) {
        long r = 0;
        try {
            r = Long.parseLong(dp.getDataset().getElement(g, e).getValue());
        }
        catch (Throwable t) {}
        return r;
    }

    /**
     * Callers pass the incoming object first and the stored one second. The result is OLDER when
     * the first object's (major, minor) pair from (F215,1015)/(F215,1016) is lexicographically
     * lower than the second's. For example, 2.3 against 2.5 gives OLDER, while 3.0 against 2.9 and
     * 2.5 against 2.5 do not. Without a deep compare, every other case is NOCHANGE. With a deep
     * compare, EDITCHANGE means the first items of sequence (F215,1062) differ.
     */
    static
    CompareResult compareObjs(DicomParser dpOld, DicomParser dpNew, boolean doDeepCompare) {
        long oldMajor = getLong(dpOld, 0xF215, 0x1015);
        long oldMinor = getLong(dpOld, 0xF215, 0x1016);
        long newMajor = getLong(dpNew, 0xF215, 0x1015);
        long newMinor = getLong(dpNew, 0xF215, 0x1016);

        if (!(oldMajor >= newMajor && (oldMajor != newMajor || oldMinor >= newMinor)))
            return CompareResult.OLDER;
        if (!doDeepCompare)
            return CompareResult.NOCHANGE;

        // o.k.: deep compare of edits

        // First check, that edits are identical
        DicomItem oldDi = null;
        DicomItem newDi = null;
        try {
            // Failures here are swallowed on purpose. A missing element, a wrong type or an empty
            // item Vector (firstElement throws) all leave the item null, which counts as "no
            // edits".
            oldDi = ((DicomSequence)dpOld.getDataset().getElement(0xF215, 0x1062)).getItems().firstElement();
        }
        catch (Throwable t) {}
        try {
            newDi = ((DicomSequence)dpNew.getDataset().getElement(0xF215, 0x1062)).getItems().firstElement();
        }
        catch (Throwable t) {}

        // Both items absent counts as unchanged, and exactly one absent counts as an edit change.
        if (oldDi == null) {
            if (newDi == null)
                return CompareResult.NOCHANGE;
            return CompareResult.EDITCHANGE;
        }
        if (newDi == null)
            return CompareResult.EDITCHANGE;

        Iterator oldIt = oldDi.iterator();
        Iterator newIt = newDi.iterator();
        // Walks both items in lockstep. The first pair that differs by DicomElement.equals, by VR
        // or by value ends the compare as EDITCHANGE.
        while (oldIt.hasNext() && newIt.hasNext()) {
            DicomElement ddOld = (DicomElement)oldIt.next();
            DicomElement ddNew = (DicomElement)newIt.next();
            if (!ddOld.equals(ddNew))
                return CompareResult.EDITCHANGE;
            if (!ddOld.getVR().equals(ddNew.getVR()))
                return CompareResult.EDITCHANGE;
            String valOld = ddOld.getValue();
            String valNew = ddNew.getValue();
            // Values match only when both are null or both are equal strings. One null and one
            // non-null counts as a change, as does any unequal pair.
            if (valOld == null || !valOld.equals(valNew))
                if (valOld != null || valNew != null)
                    return CompareResult.EDITCHANGE;
        }
        // If one item has more elements than the other, the edits differ even though all the
        // shared positions matched.
        if (oldIt.hasNext() != newIt.hasNext())
            return CompareResult.EDITCHANGE;
        return CompareResult.NOCHANGE;
    }

    /**
     * True only when sequence (F215,1062) exists, has a first item and that item is non-empty. Any
     * lookup failure, including an empty item Vector, yields false.
     */
    static
    boolean hasEditChanges(DicomParser dp) {
        DicomItem di = null;
        try {
            di = ((DicomSequence)(dp.getDataset().getElement(0xF215, 0x1062))).getItems().firstElement();
        }
        catch (Throwable t) {}
        return di != null && !di.isEmpty();
    }

    /**
     * Parses the commandline arguments supplied to the task and sets
     * the specific parameters properly.
     *
     * @param argv the arguments to this task
     * @param properties the properties object to be filled
     *
     * @return true is command line was parsed succesfully
     */
    protected
    boolean parseArguments(String[] argv, Properties properties) {
        // With no argument array, nothing is set, not even the REINDEX default.
        if (argv == null) {
            Helper.DEBUG("StorescpReg.parseArguments", "argv is null");
            return false;
        }
        boolean result = true;

        GetOpt go;
        String c;
        String study = null;
        String file = null;

        // The preset makes NONE the result when none of -r, -e or -x is given. The options are
        // read in order, so the last of them decides REINDEX, while DcFixall stays true once -x
        // has appeared. For example, "-x -r" gives FULL together with DcFixall.
        properties.setProperty(REINDEX, NONE);
        try {
            // In getopt style, a letter followed by ':' takes an argument (f, s, i, a, H); the
            // other letters are plain flags.
            go = new GetOpt(argv, "nlerxdcf:s:i:a:H:");
            c = null;

            while (null != (c = go.getNextOption())) {
                if ("s".equals(c)) {
                    study = go.getArgument();
                    properties.setProperty(STUDY, study);
                }
                else if ("f".equals(c)) {
                    file = go.getArgument();
                    properties.setProperty(FILE, file);
                }
                else if ("H".equals(c)) {
                    properties.setProperty(SENDERDEVICE, go.getArgument());
                }
                else if ("i".equals(c)) {
                    properties.setProperty(SENDERADDR, go.getArgument());
                }
                else if ("a".equals(c)) {
                    properties.setProperty(SENDERAE, go.getArgument());
                }
                else if ("r".equals(c)) {
                    properties.setProperty(REINDEX, FULL);
                }
                else if ("x".equals(c)) {
                    properties.setProperty(REINDEX, DATABASE);
                    properties.setProperty(DCFIXALL, TRUE);
                }
                else if ("e".equals(c)) {
                    properties.setProperty(REINDEX, DATABASE);
                }
                else if ("d".equals(c)) {
                    properties.setProperty(ISDIRECT, TRUE);
                }
                else if ("c".equals(c)) {
                    properties.setProperty(DOUBLECHECK, TRUE);
                }
                else if ("n".equals(c)) {
                    properties.setProperty(DONTCLEANUP, TRUE);
                }
                else if ("l".equals(c)) {
                    properties.setProperty(ISLEGACYOPT, TRUE);
                }
                else {
                    result = false;
                }
            }
            if (0 != go.getError()) {
                result = false;
            }
        }
        catch (Throwable t) {
            result = false;
        }

        // The temp file path is built even when parsing failed. For example, IMAGE_TMP=/img/tmp,
        // study 1.2.3 and file CT.1 give /img/tmp/1.2.3_CT.1, or /img/tmp/CT.1 with -l.
        if (TRUE.equals(properties.getProperty(ISLEGACYOPT)))
            properties.setProperty(TEMPFILENAME, IMEnvBase.getEnv("IMAGE_TMP") + "/" + file);
        else
            properties.setProperty(TEMPFILENAME, IMEnvBase.getEnv("IMAGE_TMP") + "/" + study + "_" + file);

        return result;
    }

    /**
     * Only senders of type P or C that have an id and are not already the study's OwnerDevice are
     * handled. With nuke set, a sender that is already staged is left alone. A sender not yet
     * staged is added to the staged devices, and a child reference plus an attribute sync follow
     * unless it is the device next to the study top. The sender's ownership is then passed on
     * through a SET_STUDY_PROPERTY child task. Every path returns 0.
     */
    private
    int fixSimilarOwnership(IMScriptContext context, String study, String senderId, String senderType, boolean nuke, boolean autoqueued, StoreState ss) throws IMException, SQLException {
        GENLOGGER.syslog(7, "fixSimilarOwnership " + study + " " + senderId + " " + senderType);

        if (!isValSet(senderId))
            return 0;
        if (!senderType.equals("P") && !senderType.equals("C"))
            return 0;
        if (senderId.equals(ss.getAttribute("OwnerDevice")))
            return 0;
        boolean isStaged;
        isStaged = ss.getStagedDevices().contains(senderId);
        if (isStaged && nuke)
            return 0;

        Vector args;
        if (!isStaged) {
            GENLOGGER.syslog(6, "fixSimilarOwnership adds " + senderId + " to Staged [" + study + "]");
            args = new Vector();
            args.add("--setstaged");
            args.add(senderId);
            // EXISTING_ONLY is set before this modify, as it is for every modify after the initial
            // CREATE_ONLY one in runCommand.
            ss.setMode(StoreState.EXISTING_ONLY);
            ss.modify(args);
            if (!senderId.equals(ss.getNextToStudyTop(DotcomConfig.selfDevice()))) {
                GENLOGGER.syslog(6, "fixSimilarOwnership adds child_" + senderId + " to study [" + study + "]");
                ReferenceCounter.addReference("STUDYDIR", study, "child_" + senderId);
                GENLOGGER.syslog(6, "fixSimilarOwnership synchronizes attributes of study [" + study + "] to " + senderId);
                StudyAttributes.synchronizeAttributesToDevice(context, study, senderId, true);
            }
        }

        GENLOGGER.syslog(6, "fixSimilarOwnership removes ownership from " + senderId + " for " + study);
        // The task command is the converted CASES_HOME path plus ".SetStudyPrp", with the study
        // and the sender id wrapped in double quotes.
        context.createChildTask(
            "SET_STUDY_PROPERTY", 
            Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))
            + ".SetStudyPrp -s \"" + study
            + "\" -o passownership -H \"" + senderId + "\"", "class");

        return 0;
    }

    /**
     * Returns true when the object must not be registered, and in that case has already moved the
     * temp file aside. runCommand calls it three times (before the sender lookup, before the store
     * state and before the final copy) because another thread may start obsolescence in between.
     */
    private
    boolean isNuked(IMScriptContext context, String study, String file, String tempfile) throws IOException, InterruptedException {
        String tmp = IMEnvBase.getEnv("TMP");

        // Object obsolescence: If obsolescence of this study is in progress (i.e. there
        // is a moveto flag for it in $TMP), move the file directly to
        // $TMP/obsolete/<study>/<filename> and trigger MOVE_LATE_OBJECT,
        // unless it is a PbR carrying obsolescence information
        if ((new File(tmp + "/moveto." + study)).exists()) {
            GENLOGGER.syslog(6, "moveto flag found");
            File f = new File(tempfile);
            if (!f.exists()) {
                return true;
            }
            if (file.startsWith("PbR.")) {
                if ("STUDY".equals(parseDicomObject(tempfile).getDataset().
                                                    getElementValue(0xF215, 0x1045))) {
                    GENLOGGER.syslog(6, file + " contains obsolescence information " +
                                     "for " + study + " - treat as not nuked");
                    return false;
                }
            }
            (new File(tmp + "/obsolete/" + study)).mkdirs();
            Helper.renameTo(f, new File(tmp + "/obsolete/" + study + "/" + file));
            // The child runs as an "sh" command, so the file and study names are single-quoted to
            // keep them as single shell words.
            context.createChildTask("MOVE_LATE_OBJECT", IMEnvBase.getEnv("CASES_HOME") + "/moveLateObjects.sh " + shellQuote(file) + " " + shellQuote(study), "sh");
            return true;
        }

        // Otherwise move obsolete files to $TMP/obsolete/<study> and report them as nuked
        if (file.startsWith("PbR.") && !StudyToolbox.isOrder(study))
            return false;

        // When no temp file name is known, obsolescence is judged on the copy already stored under
        // the study's repository location.
        if (ObsolescenceInfo.isDicomFileObsolete(study, (tempfile == null) ? (RepositoryHandler.getLocation(IMEnvBase.getEnv("REPOSITORY_DATA_DICOM"), study) + "/" + file) : tempfile)) {
            GENLOGGER.syslog(6, "nuke flag found and no moveto flag for " + study);
            // A failed move is only logged. The object still counts as nuked, so runCommand stops
            // with 0.
            try {
                (new File(tmp + "/obsolete/" + study)).mkdirs();
                Helper.renameTo(new File(tempfile), new File(tmp + "/obsolete/" + study + "/" + file));
            } catch(IOException ioe) {
                Helper.ERRORLOG("StorescpReg", "Error moving nuked/obsolete file " + tempfile + " to tmp/obsolete: " + ioe.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Nothing is sent when the sender id is empty. The -f option marks commitments for copies that
     * were dropped as identical or older instead of stored.
     */
    private
    void sendCommit(IMScriptContext context, String study, String file, String senderId, boolean similarStored) {
        if (!isValSet(senderId))
            return;
        String option = (similarStored) ? " -f" : "";
        context.createChildTask("COMMITMENT_SENDER", CASES + ".CommitmentSender" + option + " -s \"" + study + "\" -o \"" + file + "\" -H \"" + senderId + "\"", "class");
    }

    private
    void startAutoForward(IMScriptContext context, String study, String file, String senderId, String addr, boolean isEdited) {
        // Takes an "autofwd" reference on the object file before the forward task is spawned.
        ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "autofwd");

        String device;
        // The forward target is the sender id when it is known, "archive" when the data came from
        // the archive, and otherwise the literal NULL.
        if (isValSet(senderId))
            device = "-H \"" + senderId + "\"";
        else if ("archive".equals(addr))
            device = "-H \"archive\"";
        else
            device = "-H NULL";

        String option = (isEdited) ? " -E" : "";

        context.createChildTask("AUTO_FORWARD", CASES + ".DcAutoForward" + option + " -f \"" + file + "\" -s \"" + study + "\" " + device, "class");
    }

    private
    void startAutoRetrieve(IMScriptContext context, String study, String reindex, String addr, Properties props, StoreState ss, String studydir) throws IMException {
        // The property makes this run at most once per task, although runCommand can reach it
        // twice: once when the store state is created and once for a PbR.
        if (TRUE.equals(props.getProperty("wasAutoretrieveTriggered")))
            return; // Already triggered - do nothing

        // Retrieved studies, studies in a folder, database-only reindexing and data from the
        // archive never trigger auto-retrieve.
        if ("yes".equals(ss.getAttribute("Retrieved")))
            return;
        if (isValSet(ss.getAttribute("Folder")))
            return; // Study is in a folder
        if (DATABASE.equals(reindex))
            return; // Database reindexing only
        if ("archive".equals(addr))
            return; // Data comes from the archive

        // The doAutoRetrieve flag file is created before the AutoRetrieve setting is read, so it
        // is written even when auto-retrieve is switched off. Errors while creating it are
        // ignored.
        try {
            if (DotcomConfig.isParentDbOnly()) {
                (new File(studydir + "/.info/doAutoRetrieve")).createNewFile();
            }
        }catch (IOException ioe) {
        }catch (IMException ime) {
        }

        String val;
        val = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec",
            "AutoRetrieve", "yes");
        if (!"yes".equals(val))
            return; // Object autoretrieving has been switched off

        // The in-process start comes before the autoretrieve.sh script. The triggered flag is set
        // only after both have run, so an exception from either leaves it unset.
        PriorToolbox.startAutoretrieving(context, study, ss);
        Helper.runCommand(new String[] { IMEnvBase.getEnv("PRIOR_HOME") + "/autoretrieve.sh", study, "start" });

        props.setProperty("wasAutoretrieveTriggered", TRUE);
    }

    private
    static boolean isValSet(String s) {
        // Treats null and "" alike as "not set".
        return s != null && s.length() > 0;
    }

    private
    static String shellQuote(String s) {
        // Wraps the value in single quotes and rewrites each embedded quote as '\'' . For example,
        // a'b becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private
    boolean isEnvVarSet(String var) {
        return isValSet(IMEnvBase.getEnv(var));
    }

    // Maps an archive devicename to the XyzRetrieve@xyz reference for external archives
    String convertArchiveDevice2GetReference(String fullDeviceName) {
        // A name without '@' gets one prepended, so "arch1" becomes "@arch1". For "ref@dev", the
        // name stays unchanged unless dev is a configured device with archive settings whose
        // ExternalStore equals ref. In that case the result is ExternalRetrieve@dev, for example
        // "XStore@arc" becomes "XRetr@arc".
        int idx = fullDeviceName.indexOf('@');
        if (idx == -1)
            return "@" + fullDeviceName;
        String d = fullDeviceName.substring(idx + 1);
        String ref = fullDeviceName.substring(0, idx);
        DotcomDevice dev = DotcomConfig.getConfig().getDevice(d);
        if (dev == null)
            return fullDeviceName;
        IMProperties ap = dev.getArchiveSettings();
        if (ap == null)
            return fullDeviceName;
        if (!ref.equals(ap.getProperty("ExternalStore")))
            return fullDeviceName;
        return ap.getProperty("ExternalRetrieve", "") + "@" + d;
    }

    // For retrieved or staged studies: clears a Staged stage state and removes
    // the archive get reference from STUDYDIR.
    // returns true on success
    boolean checkAndRemoveArchiveGetReference(String study, StoreState ss) {
        // Studies that are neither retrieved nor staged hold no archive get reference, so they
        // count as success.
        if (!"yes".equals(ss.getAttribute("Retrieved")) && !"Staged".equals(ss.getAttribute("StageState")))
            return true;
        String fullDeviceName = ss.getArchiveDevice();
        if ("@TOP".equals(fullDeviceName)) // Nothing to remove for top-level studies
            return true;

        if ("Staged".equals(ss.getAttribute("StageState"))) {
            // An empty --stagestate value clears the Staged state. If the store state update
            // fails, false is returned and the reference is left in place.
            Vector args = new Vector();
            args.add("--stagestate");
            args.add("");
            ss.setMode(StoreState.EXISTING_ONLY);
            try {
                ss.modify(args);
            }catch (IMException ime) {
                GENLOGGER.syslog(3, "Study " + study + ": " + ime.getMessage());
                return false;
            }
        }

        // A null archive device only clears the stage state. Otherwise the reference removed is
        // named "archive_<converted name>_get".
        if (fullDeviceName != null) {
            fullDeviceName = convertArchiveDevice2GetReference(fullDeviceName);
            GENLOGGER.syslog(7, "Removing archive_" + fullDeviceName + "_get reference from STUDYDIR for " + study);
            ReferenceCounter.removeReference("STUDYDIR", study, "archive_" + fullDeviceName + "_get");
        }

        return true;
    }

    /**
     * StorescpReg.runCommand
     *
     * Two phases:
     *
     * (1) Register the study and configure its processing (store state)
     *
     * (2) Move the object to the image repository and trigger full registration
     *
     * @param properties contains all previously parsed properties
     * @param cyclecount how often this task is retried
     * @param context the IMScriptContext for this task
     *
     * @return zero on success; non-zero on fail
     */
    protected
    int runCommand(Properties properties, int cyclecount, IMScriptContext context) {
        // Must come before any createChildTask call in this run.
        setChildIDs(context);

        int debug = 0;
        // The shared flag is read once into a local, so the whole run logs consistently.
        synchronized(SHOULDDEBUG) {
            if (SHOULDDEBUG) debug = 1;
        }

        try {
            if (debug != 0) Helper.DEBUG("StorescpReg.runCommand", "starting " + properties.toString());

            // Checked up front so that the run stops with 125 before any repository or database
            // work when a required variable is empty or unset.
            if (!isEnvVarSet("REPOSITORY_DICOM_DATA") || !isEnvVarSet("REPOSITORY_PROCESSED") || !isEnvVarSet("REPOSITORY_CACHE")) {
                GENLOGGER.syslog(3, "Error in environment");
                return 125;
            }

            // Step 1: get and check properties

            String study = properties.getProperty(STUDY);
            if (!isValSet(study)) {
                GENLOGGER.syslog(3, "Error in parameters: Study missing");
                return 125;
            }
            String file = properties.getProperty(FILE);
            if (!isValSet(file)) {
                GENLOGGER.syslog(3, "Error in parameters: File missing");
                return 125;
            }

            // Create study's directory in repository
            String studydir = RepositoryHandler.createDirectory(IMEnvBase.getEnv("REPOSITORY_DATA_DICOM"), study, false);

            if (!isValSet(studydir)) {
                GENLOGGER.syslog(3, "Study could not be created/located in repository");
                return 125;
            }
            if (debug != 0) Helper.DEBUG("StorescpReg.runCommand", "studyDir = " + studydir);

            // The path computed by parseArguments, which holds the received copy.
            String tempfile = properties.getProperty(TEMPFILENAME);
            String reindex = properties.getProperty(REINDEX, NONE);

            // Step 2: Check for nuked flag

            if (isNuked(context, study, file, tempfile)) {
                if (debug != 0) Helper.DEBUG("StorescpReg.runCommand", "isNuked=true");
                return 0;
            }

            //////////////////
            // Step 3: Start setting study properties: check proc. mode

            String procmode;
            // The ProcessMode comes from self.rec and defaults to "Process". It is stored in the
            // store state through --processmode.
            procmode = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec",
            "ProcessMode", "Process");

            // Now get sender device stuff

            boolean doUnEd = false;
            String senderType = null;
            String senderId;

            String senderAE = properties.getProperty(SENDERAE);
            String senderAddr = properties.getProperty(SENDERADDR);
            String senderDevice = properties.getProperty(SENDERDEVICE);

            // senderId stays empty for local or archive data. It becomes "<addr>:<AE>" for an
            // address that is not in the target table, and the device ID when one is found or
            // given with -H. Database errors return 1 so that the task is retried.
            senderId = "";
            if (debug != 0) Helper.DEBUG("StorescpReg.runCommand", "Check sender " + properties.toString());
            if (null == senderDevice) {
                if (isValSet(senderAddr) &&
                    !"NULL".equals(senderAddr) &&
                    !"archive".equals(senderAddr))
                {
                    ResultSet rs;
                    try {
                        // The host and AE pair identifies a registered device. When found, both
                        // its ID and its TYPE are adopted.
                        PreparedStatement ps = IMEnv.getDB().prepareStatement("select ID, TYPE from " + IMEnvBase.getEnv("TARGETTBL") + " where " + "HOST=? AND AE=?");
                        ps.setString(1, senderAddr);
                        ps.setString(2, senderAE);
                        rs = ps.executeQuery();
                        if (rs.first()) {
                            senderDevice = rs.getString("ID");
                            senderType = rs.getString("TYPE");
                        } else {
                            senderId = senderAddr + ":" + senderAE;
                        }
                    }
                    catch (SQLException sqle) {
                        GENLOGGER.syslog(3, "Could not get device ID for \"" + senderAddr + ":" + senderAE + "\" when registering " + study + "/" + file + ": " + Helper.throwable2String(sqle));
                        return 1;
                    }
                }
            }
            else {
                // senderDevice specified as ID

                ResultSet rs;
                try {
                    // An ID given with -H only needs its TYPE. An unknown ID is logged and keeps a
                    // null type, which later defaults to "D".
                    PreparedStatement ps = IMEnv.getDB().prepareStatement("select TYPE from " + IMEnvBase.getEnv("TARGETTBL") + " where " + "ID=?");
                    ps.setString(1, senderDevice);
                    rs = ps.executeQuery();
                    if (rs.first()) {
                        senderType = rs.getString("TYPE");
                    }
                    else {
                        GENLOGGER.syslog(3, "Unreconized device ID (" + senderDevice + ") was specified as sender for " + study + "/" + file + " - treating as UNKNOWN dicom device");
                    }
                    rs.close();
                }
                catch (SQLException sqle) {
                    GENLOGGER.syslog(3, "Could not get device TYPE for " + senderDevice + " when registering " + study + "/" + file + ": " + Helper.throwable2String(sqle));
                    return 1;
                }
            }
            // Every known device also needs its UnEd service checked, which later decides whether
            // a retrieved study gets DontEdit.
            if (senderDevice != null) {
                senderId = senderDevice;
                ResultSet rs;
                try {
                    PreparedStatement ps = IMEnv.getDB().prepareStatement("select SERVICE from " + IMEnvBase.getEnv("DEVSERVTBL") + " where " + "DEVICE=? AND SERVICE='UnEd'");
                    ps.setString(1, senderDevice);
                    rs = ps.executeQuery();
                    if (rs.first()) {
                        doUnEd = true;
                    }
                }
                catch (SQLException sqle) {
                    GENLOGGER.syslog(3, "Could not get device services for " + senderDevice + " when registering " + study + "/" + file + ": " + Helper.throwable2String(sqle));
                    return 1;
                }
            }


            // Unregistered and untyped senders are treated as type "D".
            if (!isValSet(senderType))
                senderType = "D";

            // Type P gets no owner and no archive delivery. Type C becomes the owner unless the
            // data came from the archive. Every other type, and C from the archive, gets no owner
            // but archive delivery, which is sent as "--owner yes".
            boolean doDeliverToArchive = false;
            String ss_ownerDevice = senderId;
            if (debug !=0) Helper.DEBUG("StorescpReg.runCommand", "0 - ss_ownerDevice = "+ss_ownerDevice);
            if ("P".equals(senderType)) {
                if (debug != 0) Helper.DEBUG("StorescpReg.runCommand", "1 - type=P");
                ss_ownerDevice = null;
            }
            else if (!"C".equals(senderType) || "archive".equals(senderAddr)) {
                if (debug != 0) Helper.DEBUG("StorescpReg.runCommand", "2 - argh");
                ss_ownerDevice = null;
                doDeliverToArchive = true;
            }

            // Step 4: Retest nuked status

            if (isNuked(context, study, file, tempfile)) {
                return 0;
            }

            // Step 5: Register store state

            Vector l = new Vector();
            l.add("--processmode");
            l.add(procmode);
            if (doDeliverToArchive) {
                l.add("--owner");
                l.add("yes");
            }
            if (isValSet(ss_ownerDevice)) {
                l.add("--setowner");
                l.add(ss_ownerDevice);
            }
			boolean modified;

			// With CREATE_ONLY, modify reports true only when it created the store state. Only
			// then are the child reference and auto-retrieve set up; otherwise the existing state
			// is loaded so that its attributes can be read below.
			StoreState ss = new StoreState(study);
			ss.setMode(StoreState.CREATE_ONLY);
            if (debug != 0) Helper.DEBUG("StorescpReg.runCommand", "modifying storestate with "+ Helper.array2String(l.toArray()));
            try {
    			modified = ss.modify(l);
                if (modified) {
                    Helper.DEBUG("StorescpReg.runCommand", "modifying storestate succeeded");
                    Helper.DEBUG("StorescpReg.runCommand", "-1 - OwnerDevice="+ss.getAttribute("OwnerDevice"));
                    if (isValSet(ss_ownerDevice)) {
                        // A child reference for the owning device is created only for a newly
                        // created store state.
                        ReferenceCounter.createReference("STUDYDIR", study, "child_" + ss_ownerDevice);
                    }
                    startAutoRetrieve(context, study, reindex, senderAddr, properties, ss, studydir);
                }
                else {
                    ss.load();
                }
            }catch (IMException ime) {
                GENLOGGER.syslog(3, "Study " + study + ": " + ime.getMessage());
                return 1;
            }

            if (debug != 0) {
                ss.load();
                Helper.DEBUG("StorescpReg.runCommand", "0 - OwnerDevice="+ss.getAttribute("OwnerDevice"));
            }
            //////////////////
            // Step 6: DELETE FILE processing
			DicomParser dp = null;
			boolean isEdited = false;
			// Runs only for a PbR while the study has no .info/order flag. When reindexing, the
			// stored copy is parsed instead of the temp file. The parser is kept in dp and reused
			// by the later PbR/PbD compare.
			if (file.startsWith("PbR") && !(new File(studydir + "/.info/order")).exists()) {      
				String orderfile = tempfile;
				if (!NONE.equals(reindex))
					orderfile = studydir + "/" + file;
	
				dp = parseDicomObject(orderfile);
				if (dp == null) {
					GENLOGGER.syslog(3, "Parsing " + orderfile + " failed");
					return 1;
				}
	
				String str = Helper.readTagValueFromFile(orderfile, "f215,1002");
									  
				// A (F215,1002) value starting with "-" makes the study an order. On a retrieved
				// study the object is dropped; otherwise the order flag file is created, so this
				// block is not repeated for later PbRs.
				if (str != null && str.startsWith("-")) {
					if ("yes".equals(ss.getAttribute("Retrieved"))) {
						GENLOGGER.syslog(6, "Dropping order (" + study +") retrieved from " + senderId);
						return checkAndRemoveArchiveGetReference(study, ss) ? 0 : 1;
					}
					try {
						(new File(studydir + "/.info/order")).createNewFile();
					}catch (IOException ioe) {
						GENLOGGER.syslog(3, "could not create flag file " + studydir + "/.info/order");
						return 1;
					}

					// With multiple parent clusters, the parent device is removed from the staged
					// devices. An IMException here falls through to the outer handler and returns
					// 1.
					if (DotcomConfig.hasParentMultipleClusters()) {
						String parentId = DotcomConfig.selfParent();
						if (ss.getStagedDevices().contains(parentId)) {
							l = new Vector();
							l.add("--removedevice");
							l.add(parentId);
							ss.setMode(StoreState.EXISTING_ONLY);
							ss.modify(l);
						}
					}
				}
			} // end if file.startsWith("PbR") && (!studydir/.info/order)
			

			if (debug != 0) {
				ss.load();
				Helper.DEBUG("StorescpReg.runCommand", "1 - OwnerDevice="+ss.getAttribute("OwnerDevice"));
    		}
    		// Now change study status, if neccessary
    		l = new Vector();
    		if ("archive".equals(senderAddr) && "NULL".equals(ss.getAttribute("OwnerDevice")) && !"yes".equals(ss.getAttribute("StudyOwner"))) {
				l.add("--owner");
				l.add("yes");
    		}
    		if ("yes".equals(ss.getAttribute("Retrieved")) && !"yes".equals(ss.getAttribute("DontEdit")) && doUnEd) {
				l.add("--dontedit");
				l.add("yes");
    		}
			if (l.size() > 0) {
				ss.setMode(StoreState.EXISTING_ONLY);
                try {
    				ss.modify(l);
                }
                catch (IMException ime) {
                    GENLOGGER.syslog(3, "Study " + study + ": " + ime.getMessage());
                    return 1;
                }
			}
							
    		if (debug != 0) {
                ss.load();
                Helper.DEBUG("StorescpReg.runCommand", "3 - OwnerDevice="+ss.getAttribute("OwnerDevice"));
            }

            // The object's final location inside the study directory.
            File fileObj = new File(studydir + "/" + file);
			boolean needRefCount;

			// Only a plain store (NONE) goes through the move, compare, recheck and copy steps.
			// Reindex runs skip all of them.
			if (NONE.equals(reindex)) {
    			// Step 9: move file from IMAGE_DATA to final destination (<studydir>/file)
                // Maybe a reexec may interfere with us -> so we check, if the file exists at its
                // final destination

                File cacheFile = new File(IMEnvBase.getEnv("IMAGE_DATA") + "/" + file);
                if (!fileObj.exists() && cacheFile.exists())
                    Helper.renameTo(cacheFile, fileObj);

				File tmpfile = new File(tempfile);
				// A missing temp file means an earlier run finished when the final file exists
				// (0). Otherwise the input is gone, which gives 125.
				if (!tmpfile.exists()) {
					GENLOGGER.syslog(3, tempfile + " is missing [" + study + "]");
					return (fileObj.exists()) ? 0 : 125;
				}

				// Step 8: compare new file to already stored one
				// and do something reasonable
                boolean identical;
                try {
    				identical = Helper.filesAreIdentical(tmpfile, fileObj);
                }catch (IOException ioe) {
                    GENLOGGER.syslog(3, "comparing files " + tmpfile.getAbsolutePath() + " and " + fileObj.getAbsolutePath() + " failed");
                    return 1;
                }
				// An identical copy is not stored again. The sender still gets a commitment with
				// -f unless its id is "archive" or "unknown", and its ownership is fixed without
				// the nuke shortcut. The archive get reference is then cleared.
				if (identical) {
					// Identical => Drop it
					GENLOGGER.syslog(6, file + " [" + study + "] (Similar - dropped)");
					if (isValSet(senderId) && !"archive".equals(senderId) && !"unknown".equals(senderId))
						sendCommit(context, study, file, senderId, true);
					if ("C".equals(senderType) || "P".equals(senderType)) {
                        try {
    						fixSimilarOwnership(context, study, senderId, senderType, false, doDeliverToArchive, ss);
                        }
                        catch (IMException ime) {
                            GENLOGGER.syslog(3, "Study " + study + ": " + ime.getMessage());
                            return 1;
                        }
                    }
						
					return (checkAndRemoveArchiveGetReference(study, ss)) ? 0 : 1;
				}
				
				// Brr, not identical: get new ownership or just drop it
                try {
				    fixSimilarOwnership(context, study, senderId, senderType, true, doDeliverToArchive, ss);
                }
                catch (IMException ime) {
                    GENLOGGER.syslog(3, "Study " + study + ": " + ime.getMessage());
                    return 1;
                }
				// Only PbR and PbD objects are version-checked, and only a PbR gets the deep edit
				// compare. In NONE mode the step 6 parser read the temp file, so reusing dp
				// compares the same content.
				if (file.startsWith("PbR.") || file.startsWith("PbD.")) {
				// PbR or PbD
					if (fileObj.exists() && tmpfile.exists()) {
						// Compare new file (tempfile) with stored file (fileObj)
						if (dp == null)
							dp = parseDicomObject(tmpfile.getAbsolutePath());
                        CompareResult compRes =
						compareObjs(dp, parseDicomObject(fileObj.getAbsolutePath()), file.startsWith("PbR."));
						// An incoming version lower than the stored one is dropped with 0 and
						// commits with -f unless it came from the archive. The store state changes
						// made earlier are kept.
						if (compRes == CompareResult.OLDER) {
							// Tmpfile is older than stored file -> Drop it
							GENLOGGER.syslog(6, file + " [" + study + "] (Has a newer one - dropped)");
							if (isValSet(senderId) && !"archive".equals(senderAddr))
								sendCommit(context, study, file, senderId, true);
								return 0;
						}
						// EDITCHANGE only marks the object as edited. It is still stored, and
						// auto-forward later gets -E.
						if (compRes == CompareResult.EDITCHANGE)
							isEdited = true;
					}
					else if (file.startsWith("PbR.") && tmpfile.exists()) {
						// fileObj does not yet exist
						if (dp == null)
							dp = parseDicomObject(tmpfile.getAbsolutePath());
							// A first PbR without a stored copy counts as edited when it carries a
							// non-empty edit item.
							if (hasEditChanges(dp))
								isEdited = true;
					}
				}

                if (debug != 0) {
                    ss.load();
                    Helper.DEBUG("StorescpReg.runCommand", "4 - OwnerDevice="+ss.getAttribute("OwnerDevice"));
                }


				// Step 10: Drop, if still nuked
				// Could have been changed inbetween by another thread
				if (isNuked(context, study, file, tempfile)) {
                    if (debug != 0) Helper.DEBUG("StorescpReg.runCommand", "isNuked=true");
					return 0;
				}

                // Step 11: copy the file to <studydir>/.tmp<file> and move it to its final place
                
                needRefCount = !fileObj.exists();
                // Copies into a hidden file in the same directory and then renames it, so the
                // final name only appears once the copy is complete.
                File tmpfile2 = new File(studydir + "/.tmp" + file);
                try {
                    Helper.copy(tmpfile, tmpfile2);
                }catch (IOException ioe) {
                    GENLOGGER.syslog(3, "Couldn't copy " + file + " to " + studydir);
                    return 1;
                }
                // With -c, the copy is read back and compared with the temp file, and any
                // difference returns 1 before the rename.
                if (TRUE.equals(properties.getProperty(DOUBLECHECK))) {
                    try {
                        if (!Helper.filesAreIdentical(tmpfile, tmpfile2)) {
                            GENLOGGER.syslog(3, "Couldn't copy " + file + " to " + studydir);
                            return 1;
                        }
                    }catch (IOException ioe) {
                        GENLOGGER.syslog(3, "comparing files " + tmpfile.getAbsolutePath() + " and " + tmpfile2.getAbsolutePath() + " failed");
                        return 1;
                    }
                }
                if (debug != 0) {
                    Helper.DEBUG("StorescpReg.runCommand", tmpfile2.getAbsolutePath() + " exists:" + tmpfile2.exists());
                }
                // On a failed rename the partial copy is deleted, so no stray .tmp file remains
                // for the retry.
                if (!Helper.renameTo(tmpfile2, fileObj)) {
                    GENLOGGER.syslog(3, "Couldn't move " + file + " to " +studydir);
                    if (debug !=0) {
                        Helper.DEBUG("StorescpReg.runCommand","moving " + file + " to it's final place failed.");
                    }
                    tmpfile2.delete();
                    return 1;
                }
                else {
                    if (debug !=0) Helper.DEBUG("StorescpReg.runCommand", "moving " + file + " to it's final place succeeded.");
                }

                // A STUDYDIR reference named after the file is created only for a new object; an
                // overwritten object already has one.
                if (needRefCount) {
                    boolean refAdded = ReferenceCounter.createReference("STUDYDIR", study, file);
                    if (debug !=0) Helper.DEBUG("StorescpReg.runCommand", "reference added: " + refAdded);
                } else {
                    if (debug != 0) Helper.DEBUG("StorescpReg.runCommand", "needRefCount=false");
                }
                String str = (isValSet(senderId)) ? (" [received from [" + senderId + "]") : "";
                GENLOGGER.syslog(6, file + " [" + study + "] moved to " + studydir + "/" + str);
                // Returns 1 when the stage state could not be cleared, so the task is retried even
                // though the file is already in place.
                if (!checkAndRemoveArchiveGetReference(study, ss))
                    return 1;
            }
            else {
                // In reindex modes the file is neither moved nor compared; only the STUDYDIR
                // reference named after it is created.
                ReferenceCounter.createReference("STUDYDIR", study, file);
            }
            //////////////////
            // Step 12: delete SR file, if present
            File srFile;
            // An "SRt." object has a companion "SR" file. For example, "SRt.abc" gives substring
            // ".abc" and so "SR.abc".
            srFile = (file.startsWith("SRt.")) ? new File(studydir + "/SR" + file.substring(3)) : null;

            // When the companion exists, it is first copied to $VAR/srbackup, then its OBJECTTBL
            // row is deleted and its "database" reference is released. Any failure returns 1.
            if (srFile != null && srFile.exists()) {
                GENLOGGER.syslog(6, "SR. file found for " + study + "/" + file + ": removed");
                File f = new File(IMEnvBase.getEnv("VAR") + "/srbackup");
                f.mkdirs();
                try {
                    Helper.copy(srFile, new File(f, srFile.getName()));
                }catch (IOException ioe) {
                    GENLOGGER.syslog(3, "Copying SR file " + srFile.getAbsolutePath() + " to SR backup directory failed.");
                    return 1;
                }

                try {
                    PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " +  IMEnvBase.getEnv("OBJECTTBL") + " where FNAME=? AND STYIUID=?");
                    ps.setString(1, srFile.getName());
                    ps.setString(2, study);
                    ps.execute();
                }catch (SQLException sqle) {
                    GENLOGGER.syslog(3, "MySQL error occured while deleting from " + IMEnvBase.getEnv("OBJECTTBL") + " \"" + study + "/" + file + "\"");
                    return 1;
                }

                ReferenceCounter.removeReference("OBJECTFILE", study + "/" + srFile.getName(), "database");

                if (debug != 0) {
                    ss.load();
                    Helper.DEBUG("StorescpReg.runCommand", "5 - OwnerDevice="+ss.getAttribute("OwnerDevice"));
                }
            }

            // Trigger sending of Commitment result
            if (NONE.equals(reindex))
                sendCommit(context, study, file, senderId, false);

            // Step 13: start DcReg on extracted file
            String fixalloption = TRUE.equals(properties.getProperty(DCFIXALL)) ? "DELTA_DCREG_CHECKINTEGRITY" : null;
            // The reindex flag passed to DcReg is true for FULL and DATABASE, and -d makes it call
            // dcreg directly.
            RegisterDicomFile.startDcreg(context, study, file, null, !NONE.equals(reindex), senderId, TRUE.equals(properties.getProperty(ISDIRECT)), fixalloption);

            // for processing deleted PbRs don't trigger autoretrieve
    		if (!"Deleted".equals(ss.getAttribute("ProcessMode"))) {
    			if (file.startsWith("PbR.")) {
                    startAutoRetrieve(context, study, reindex, senderAddr, properties, ss, studydir);
                }
    		}
            // Every mode except the database-only reindex forwards the object, with -E when the
            // compare found edit changes.
            if (!DATABASE.equals(reindex))
                startAutoForward(context, study, file, senderId, senderAddr, isEdited);
        }
        catch (Throwable t) {
            // Any unexpected failure is logged with its stack trace and returns 1, so the
            // framework can retry the task.
            Helper.ERRORLOG("StorescpReg.runCommand", Helper.throwable2String(t));
            return 1;
	}

	return 0;
    }
    
    /**
     * Releases the references held for the registered object,
     * unless cleanup has been switched off.
     *
     * @param properties contains all so far parsed properties
     */
    protected
    void cleanup(Properties properties) {
        // With -n, every reference is kept.
        if (TRUE.equals(properties.getProperty(DONTCLEANUP)))
            return;
        String study = properties.getProperty(STUDY);
        String file = properties.getProperty(FILE);
        if (!isValSet(study) || !isValSet(file))
            return;
        ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "storescp_reg");  
        ReferenceCounter.removeReference("STUDYDIR", study, "storescp_reg");
        if (StorescpReg.NONE.equals(properties.getProperty(REINDEX)))
            ReferenceCounter.removeReference("STORESCPREG", study + "_" + file, "stored");
    }
    
    /**
     * Returns a readable description of this task.
     *
     * @param properties contains all so far parsed properties
     */
    protected
    String toPrintString(Properties properties) {
        // For example: "Pre-register DICOM file CT.1 of study 1.2.3 {Simple reindex} [Received
        // from host; AETitle: AE] (Call dcreg directly)".
        String reindex = properties.getProperty(REINDEX, NONE);
        String study = properties.getProperty(STUDY);
        String file = properties.getProperty(FILE);
        StringBuffer sb = new StringBuffer("Pre-register DICOM file " + file + " of study " + study);
        if (FULL.equals(reindex))
            sb.append(" {Reindex with autoforward, put to archive, ...}");
        else if (DATABASE.equals(reindex))
            sb.append(" {Simple reindex}");
        String addr = properties.getProperty(SENDERADDR);
        String ae = properties.getProperty(SENDERAE);
        if (isValSet(addr)) {
            sb.append(" [Received from " + addr);
            if (isValSet(ae))
                sb.append("; AETitle: " + ae);
            sb.append("]");
        }
        if (TRUE.equals(properties.getProperty(ISDIRECT)))
            sb.append(" (Call dcreg directly)");
        return sb.toString();
    }

    /**
     * Returns a message on final failure, or on every tenth retry after an error.
     *
     * @param properties contains all so far parsed properties
     *
     * @return the message or null
     */
    protected
    DrWatson getWatsonMessage(Properties properties, int retries, int execstatus) {
        final String study = properties.getProperty(STUDY);
        final String id = "storescpreg." + study;
        final String msg = "Can't pre-register " + study;
        // An execstatus of -1 gives a FAILED message with id "storescpreg.<study>.failed".
        if (execstatus == -1) {
            return new DrWatson(id + ".failed", 1, 0, "FAILED: " + msg);
        }
        else if (execstatus > 0 && retries % 10 == 0) {
            return new DrWatson(id + "." + retries, 1, 0, "ERROR: " + msg + " [Retry #" + retries + "]");
        }
        return null;
    }

    private
    String getDeviceResource(Properties properties) {
        // The -H device ID wins. Without it, archive data maps to @ARCHIVE, any other address to
        // @UNREGISTERED and no address to @LOCAL.
        String device = properties.getProperty(SENDERDEVICE);
        if (device == null) {
            String addr = properties.getProperty(SENDERADDR);
            if ("archive".equals(addr)) {
                device = "@ARCHIVE";
            } else if (isValSet(addr)) {
                device = "@UNREGISTERED";
            } else {
                device = "@LOCAL";
            }
        }
        return device;
    }

    protected
    String getDisplayName(Properties properties) {
        return "Moves DICOM object to repository and start registering";
    }

    @Override
    protected
    String getProperty(String key, Properties properties) {
        // 1PST reports the study, and 1PPE reports the same device name that getResources uses.
        // Every other key goes to IMScript.
        if ("1PST".equals(key)) {
            return properties.getProperty(STUDY, "Unknown study");
        }
        else if ("1PPE".equals(key)) {
            return getDeviceResource(properties);
        }
        return super.getProperty(key, properties);
    }

    protected
    List<String> getResources(Properties properties) {
        ArrayList<String> al = new ArrayList<>();

        al.add("System.DISK");
        // The resources are per sender, for example "System.REG.Process.@ARCHIVE", next to the
        // shared System.DISK.
        al.add("System.REG.Process." + getDeviceResource(properties));
        return al;
    }
}
