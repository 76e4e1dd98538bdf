/*
 * Keeps one admin-facing IMMessage per repository in step with a reported repository state, each
 * message named state + "_" + repository. A task run passes the repository and the state as two
 * arguments. parseArguments stores them as properties, and runCommand reads them back and hands
 * them to handleState. The states fall into three groups whose members exclude one another, so
 * reporting one state deletes the messages of its siblings. COMPLETE, NONE and NONFULL stop after
 * that cleanup. Any other state creates its message if absent and clears the acknowledgement of
 * users whose last notification is older than a per-state interval.
 */
package mellevex.util;

import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class IMMessageWrapper extends IMScript {
    public final static String WARNING1_MESSAGE="disk_space_warning1";
    public final static String WARNING1_MESSAGE_TEXT="<center>Warning. This system's free disk space has dropped below REMIND_FREE_LIMIT. You may need to consider adding storage capacity.</center>";
    public final static String WARNING2_MESSAGE="disk_space_warning2";
    public final static String WARNING2_MESSAGE_TEXT="<center>Warning. This system's free disk space has dropped below SAFETY_FREE_LIMIT. You should consider adding storage capacity.</center>";
    public final static String ERROR_MESSAGE="disk_space_error";
    public final static String ERROR_MESSAGE_TEXT="<center>Error. This system's free disk space has dropped below SAFETY_FREE_LIMIT/2. The system will not accept any incoming data until disk space is freed.</center>";

    public static final String MISSING = "MISSING";
    public static final String INCOMPLETE = "INCOMPLETE";
    public static final String COMPLETE = "COMPLETE";

    public static final String FULL = "FULL";
    public static final String NONFULL = "NONFULL";

    public static final String WARN = "WARN";
    public static final String REMIND = "REMIND";
    public static final String NONE = "NONE";

    /**
     * Each inner set holds states that exclude one another for a repository, such as FULL and
     * NONFULL; each state constant sits in exactly one set.
     */
    private final static Set<Set<String>> STAT_GROUPS;

    /**
     * States that need no message of their own: handleState returns for them right after deleting
     * sibling messages and, for NONFULL, renewing a WARN or REMIND message.
     */
    private final static Set<String> NO_MESSAGE_STATS;

    static {
        STAT_GROUPS = new HashSet<Set<String>> ();
        Set<String> fullStats = new HashSet<String>();
        fullStats.add(FULL);
        fullStats.add(NONFULL);
        STAT_GROUPS.add(fullStats);

        Set<String> warnStats = new HashSet<String>();
        warnStats.add(WARN);
        warnStats.add(REMIND);
        warnStats.add(NONE);
        STAT_GROUPS.add(warnStats);

        Set<String> completeStats = new HashSet<String>();
        completeStats.add(MISSING);
        completeStats.add(INCOMPLETE);
        completeStats.add(COMPLETE);
        STAT_GROUPS.add(completeStats);

        NO_MESSAGE_STATS = new HashSet<String>();
        NO_MESSAGE_STATS.add(COMPLETE);
        NO_MESSAGE_STATS.add(NONE);
        NO_MESSAGE_STATS.add(NONFULL);
    }

    /**
     * Expects exactly the repository and then the state; any other count returns false and sets no
     * property.
     */
    protected boolean parseArguments(String[] args, Properties initialProps) {
        if(args.length != 2) return false;
        initialProps.setProperty("repository", args[0]);
        initialProps.setProperty("stat", args[1]);
        return true;
    }

    /**
     * Example: state WARN for repository r deletes REMIND_r and NONE_r, then creates WARN_r if it
     * is absent. A state in no group deletes nothing and still gets a message. A non-null
     * messageText replaces the default "The repository ..." subject in the content.
     */
    public static void handleState(String state, String repository, String messageText) {

        for(Set<String> s: STAT_GROUPS) {
            if(!s.contains(state)) continue;
            for(String key: s) {
                if(key.equals(state)) continue;
                IMMessage.delete(key +"_"+ repository);
            }
            break;
        }

        // A disk that is no longer full renews the lifetime of the WARN message, or failing that
        // the REMIND one; at most one of them is renewed.
        if(NONFULL.equals(state)) {
            IMMessage nonFullMes = null;
            if(IMMessage.exists(WARN +"_"+ repository))
                nonFullMes = new IMMessage(WARN + "_" + repository);
            else if(IMMessage.exists(REMIND +"_"+ repository)) 
                nonFullMes = new IMMessage(REMIND + "_" + repository);

            if(nonFullMes != null) {
                //assure that the message live 1y
                nonFullMes.setLifetime(8760L * 60L);
                nonFullMes.save();
            }
        }

        if(NO_MESSAGE_STATS.contains(state))
            return;

        String msgName = state +"_"+ repository;

        // FULL and MISSING messages are deleted first, so the check below recreates them with
        // fresh content and lifetime on every call.
        if(FULL.equals(state) || MISSING.equals(state)) IMMessage.delete(msgName);

        if(!IMMessage.exists(msgName)) {
            IMMessage msg = new IMMessage();
            msg.setCreator("RepositoryHandler");
            String content ="<center>Warning<br>";
            if(messageText != null) {
                content += messageText;
            } else {
                content += "The repository \""+ repository +"\"";
            }
            content += " is in the \""+ state +"\" state.</center>";
            msg.setContent(new String[] {content});
            msg.setGroups(new String[] {"Admin", "Support", "support"});
            //assure that the message live 1y
            msg.setLifetime(8760L * 60L);
            msg.save(msgName);
        }

        // The interval is multiplied by 60000 below, so it counts minutes; states other than WARN
        // and REMIND keep a factor of one.
        long resendInterval = IMMessage.TIMEUNITMULTIPLIERS[2];
        //resend interval: seven time units for WARN, four for REMIND
        if(WARN.equals(state)) resendInterval *= 7L;
        if(REMIND.equals(state)) resendInterval *= 4L;

        long oldestTime = System.currentTimeMillis() - resendInterval * 60000L;

        IMMessage msg = new IMMessage(msgName);

        // A user with no recorded notification time, or one notified before oldestTime, has the
        // acknowledgement cleared so the message shows to them again; recently notified users are
        // left alone.
        for(String usr: msg.getNotifiedUsers()) {
            Long notifiedTime = msg.whenNotified(usr);
            if(notifiedTime != null && notifiedTime.longValue() >= oldestTime)
                continue;

            msg.clearAcknowledge(usr);
        }
        msg.save();

        // A full disk hides the WARN and REMIND messages by zeroing their lifetime, since they
        // belong to a different group than FULL and were not deleted by the cleanup above.
        if(FULL.equals(state)) {
            if(IMMessage.exists(WARN +"_"+ repository))
                hideMessage(WARN +"_"+ repository);

            if(IMMessage.exists(REMIND +"_"+ repository))
                hideMessage(REMIND +"_"+ repository);
        }
    }

    /**
     * Loads the named message, sets its lifetime to zero and saves it; the callers check that it
     * exists first.
     */
    private final static void hideMessage(String name) {
        IMMessage msg = new IMMessage(name);
        msg.setLifetime(0L);
        msg.save();
    }

    /**
     * Always returns 0 whatever handleState does; the text argument is null, so the default
     * repository wording is used.
     */
    protected int runCommand(Properties props, int cyclecount, IMScriptContext ctx) {
        Helper.DEBUG("IMMessageWrapper", "called with "+ Helper.props2String(props));
        String repository = props.getProperty("repository");
        String state = props.getProperty("stat");

        handleState(state, repository, null);

        return 0;
    }
}
