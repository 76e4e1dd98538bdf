/*
 * Keeps the storestate.rec record of one study, found under the study's data location in .info, as
 * properties in memory. The file is converted, locked and changed by native functions from
 * libStoreState.so, while load, backup and restore read or write it from Java. A caller typically
 * locks, loads, modifies and unlocks. The lock flag set by lock() is passed to the native convert
 * and modify calls. modify re-reads the file after a successful native change, and load converts
 * an outdated file before re-reading it. Accessors derive the owner, staged and archive devices
 * from the loaded properties, and routing helpers pick the next server toward the archive or the
 * study's top.
 */
package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class StoreState{

    
    // ---------- static methods for accessing libStoreState.so (JNI functions)

    /**
     * @return true if successful 
     */
    private static native boolean convert (String study, boolean locked);

    /**
     * @return true if successful 
     */
    private static native boolean lock (String study);

    /**
     * @return true if successful 
     */
    private static native boolean unlock (String study);

    /**
     * @return true if successful 
     */
    private static native boolean modify (String study, int mode,
	    				  String[] mods, boolean locked);

    // ---------- non-static instance members
    private final String       m_study;
    /**
     * Filled only by load(), which clears it first; getContent() hands out this same object, so a
     * later load or modify changes what callers already hold.
     */
    private final IMProperties m_content;
    /**
     * Null until backup() runs. An empty backup means no file existed at backup time, and
     * restore() then deletes the file.
     */
    private IMProperties       m_backup;
    /**
     * True only after a successful lock(); unlock() does nothing while it is false.
     */
    private boolean            m_locked;
    /**
     * Passed to the native modify(); always one of the three constants below, starting as
     * EDIT_ANY.
     */
    private int                m_mode;

    // ---------- public modes passed to the native modify()
    public static final int CREATE_ONLY   = 0;
    public static final int EXISTING_ONLY = 1;
    public static final int EDIT_ANY      = 2;

    /**
     * A file whose Version property differs from this value, or lacks one, is converted on load;
     * the value is "1" when the environment does not set it.
     */
    static String m_currentStorestateVersion;

    /** loads the native library and the expected storestate version */
    static {
        // The version is read before the library is loaded; if System.load fails, the class cannot
        // be initialised and no StoreState can be created.
        m_currentStorestateVersion = IMEnvBase.getEnv("STORESTATE_CURRENT_VERSION");
        System.load(IMEnvBase.getEnv("UTILS_HOME")+"/lib/libStoreState.so");
        if (m_currentStorestateVersion == null) {
            m_currentStorestateVersion = "1";
        }
    }

    // ---------- public instance methods
    
    /**
     *  Constructor.<BR>
     *
     *  Creates a <CODE>StoreState</CODE> object for the given study.
     *
     *  @param study the <code>StudyInstanceUID</code> of the Study
     */
    public StoreState(String study) {
        if(study==null)
            throw new NullPointerException("Study Instance UID cannot be null");

        m_study = study;
        m_locked = false;
        m_content = new IMProperties();
        m_mode = EDIT_ANY;
    }

    /**
     * Returns the properties in storestate.rec
     * The returned Properties object should not be modified!
     */
    public Properties getContent () {
        // Returns the live object, not a copy, so callers see it change on the next load.
        return m_content;
    }

    public String getAttribute (String tag, String deflt) {
        return m_content.getProperty(tag, deflt);
    }


    public String getAttribute (String tag) {
        return m_content.getProperty(tag);
    }

    /**
     * Splits StagedDevices on whitespace and drops "NULL" entries, with duplicates collapsing; for
     * example "devA NULL devB devA" gives {devA, devB}.
     */
    public Set<String> getStagedDevices() {
        HashSet<String> found = new HashSet<String>();
        String devices = m_content.getProperty("StagedDevices","");
        StringTokenizer st = new StringTokenizer(devices);
        while(st.hasMoreTokens()) {
            String name = st.nextToken();
            if(!"NULL".equals(name)) {
                found.add(name);
            }
        }
        return found;
    }

    public String getOwnerDevice() {
        return m_content.getProperty("OwnerDevice", "NULL");
    }

    public String[] getDotcomDevices () {
        return getDotcomDevices(false);
    }

    /**
     * Merges the owner and staged devices into one set, skipping "NULL". When bailLocal is true,
     * the device equal to DotcomConfig.selfParent() is left out. selfParent() is only called when
     * bailLocal is true, so only then can an IMException occur. It is logged, and that device is
     * not added.
     */
    public String[] getDotcomDevices (boolean bailLocal) {

        HashSet<String> found = new HashSet<String>();

        String owner = m_content.getProperty("OwnerDevice", "NULL");
        if (!"NULL".equals(owner)) {
            try {
                if (!bailLocal ||
                    !owner.equals(DotcomConfig.selfParent()))
                {
                    found.add(owner);
                }
            }
            catch (IMException ex) {
                Helper.ERRORLOG("StoreState.getDotcomDevices", "EXCEPTION: "+Helper.throwable2String(ex));
            }
        }

        String devices = m_content.getProperty("StagedDevices","");
        StringTokenizer st = new StringTokenizer(devices);
        while(st.hasMoreTokens()) {
            String name = st.nextToken();
            if(!"NULL".equals(name)) {
                try {
                    if(bailLocal &&
                       name.equals(DotcomConfig.selfParent()))
                    {
                        continue;
                    }
                    found.add(name);
                }
                catch (IMException ex) {
                    Helper.ERRORLOG("StoreState.getDotcomDevices", "EXCEPTION: "+Helper.throwable2String(ex));
                }
            }
        }
        if(!found.isEmpty()) {
            Helper.DEBUG("StoreState.getDotcomDevices  devices found: "+Helper.toString(found));
        }

        // The array comes from a HashSet, so its order is unspecified and it is empty, never null,
        // when nothing is found.
        return found.toArray(new String[0]);
    }   

    public String getArchiveDevice() {
        String archDevice = m_content.getProperty("ArchiveDevice");
        if(archDevice==null || "NULL".equals(archDevice))
            return null;
        if(archDevice.startsWith("@Archive-"))
            return archDevice.substring("@Archive-".length());
        else
            return null;
    }

    public String getArchiveServer() {
        String archServer = getArchiveDevice();
        if(null!=archServer && !"@TOP".equals(archServer)){
            int pos = archServer.indexOf("@");
            if(pos==-1)
                return archServer;
            else{
                archServer = archServer.substring(pos+1);
                return ("".equals(archServer)) ? null : archServer;
            }
        }
        return archServer; 
    }

    public String getNextToArchiveDevice(DotcomDevice self) throws IMException {

        String arch = getArchiveServer();

        if(arch==null)
            return null;

        if("@TOP".equals(arch)) {
            if(DotcomConfig.isParentDbOnly())
                return null;
            else
                return self.getParent();
        }else if(arch.equals(self.getId()))
            return null;
        else
            return DotcomConfig.getConfig().getServerNameTowards(arch);
    }

    public String getNextToStudyTop(DotcomDevice self) throws IMException {
        String arch = getArchiveServer();

        IMEnv.debugLog("getNextToStudyTop("+m_study+")"+
                " [Archive Server="+arch+"]");

        if(arch==null || "@TOP".equals(arch)) {
            if(DotcomConfig.isParentDbOnly()) {
                String ldir = RepositoryHandler.getLocation(RepositoryHandler.DATA,m_study);
                IMEnv.debugLog("getNextToStudyTop("+m_study+")"+
                               " isParentDbOnly. Check for "+ldir+"/.info/order");
                if(ldir!=null && (new File(ldir+"/.info/order")).exists()) {
                    IMEnv.debugLog("getNextToStudyTop("+m_study+") is an order");
                    if(!DotcomConfig.hasParentMultipleClusters()) {
                        IMEnv.debugLog("getNextToStudyTop("+m_study+") Dotcom does NOT have multiple clusters");
                        return self.getParent();
                    }else{
                        IMEnv.debugLog("getNextToStudyTop("+m_study+") Dotcom has multiple clusters");
                        return null;
                    }
                }else
                    return null;
            } else
                return self.getParent();
        }else if(arch.equals(self.getId()))
            return null;
        else
            return DotcomConfig.getConfig().getServerNameTowards(arch);
    }


    /**
     * With allow_def the study's own UID is the default, so a study without SourceStudy is its own
     * source.
     */
    public String getSourceStudy(boolean allow_def) {
        return getAttribute
            ("SourceStudy", allow_def ? m_study : null);
    }

    /**
     * For every owner or staged device, including this device's parent, the device that is the
     * next hop toward the archive loses its child_ reference. Any other device that the
     * configuration knows and that is not db-only gains one. Unknown or db-only devices are left
     * untouched.
     */
    public void fixChildReferences() throws IMException {

        DotcomDevice self = DotcomConfig.selfDevice();
        String archDevice = getNextToArchiveDevice(self);
        String[] devices = getDotcomDevices();

        if(devices==null)
            return;

        for(int i = 0; i < devices.length; i++) {
            if(devices[i].equals(archDevice)) {
                ReferenceCounter.removeReference("STUDYDIR", m_study,
                                                 "child_"+devices[i]);
            }else{
                DotcomDevice dc = DotcomConfig.getConfig().getDevice(devices[i]);
                if(dc!=null && !dc.isDbOnly()) {
                    ReferenceCounter.createReference("STUDYDIR",m_study,
                                                     "child_"+devices[i]);
                }
            }
        }
    }

    /**
     *  Loads content of <code>mellevex.util.StoreState</code> from
     *   file.<BR>
     *
     *  Loads a previously saved or created "storestate.rec" file.
     *
     *  @throws  IMException  if an outdated file could not be converted
     *
     *  @see  #lock
     *  @see  #unlock
     *  @see  #modify
     */
    public boolean load () throws IMException {
        return load(null);
    }

    public void setMode (int mode) {
        // Values other than the three constants are ignored and leave the mode unchanged.
        if(mode==CREATE_ONLY || mode==EXISTING_ONLY || mode==EDIT_ANY)
            m_mode = mode;
    }

    /**
     * Replaces the content with the given properties and the contents of
     * storestate.rec, converting the file first if its version is outdated.
     *
     * @return true if storestate.rec exists, false otherwise
     */
    public boolean load (Properties extraInfo) throws IMException {
        // Clearing first makes each load a replacement. When the file is missing, the content
        // holds only extraInfo and false is returned.
        m_content.clear();
        if(extraInfo!=null)
            m_content.putAll(extraInfo);
        String ldir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
        File   file = new File(ldir+"/.info/storestate.rec");
        if(ldir==null || !file.exists())
            return false;
        m_content.recRead(file.getAbsolutePath());
        String ver = m_content.getProperty("Version");
        // With the current version "1", a file with Version "0" or with no Version is converted
        // natively and then read again.
        if(!m_currentStorestateVersion.equals(ver)) {
            convert();
            m_content.recRead(file.getAbsolutePath());
        }
        return true;
    }

    /**
     * @see load()
     */
    void convert () throws IMException {
        // Passes the lock flag, which is true only while this instance holds the lock.
        if(!convert(m_study, m_locked)) {
            throw new IMException("EXCEPTION_COULD_NOT_UPGRADE_STORESTATE",true);
        }
    }

    /**
     *  Lock "storestate.rec" file of <code>mellevex.util.StoreState</code>.<BR>
     *
     *  Locks the "storestate.rec" file.<BR>
     *
     *  @return  true if the lock was obtained
     */
    public boolean lock () {

        // The flag reflects only the latest attempt, so a failed second lock() makes a later
        // unlock() do nothing.
        m_locked = lock(m_study);

        return m_locked;
    }

    /**
     * Releases the lock if this instance holds it.
     */
    public void unlock () {

        if(!m_locked)
            return;

        unlock(m_study);

        // Cleared whatever the native unlock returns.
        m_locked = false;
    }

    /**
     * Sends the mods with the current mode and lock flag. On success the file is reloaded so the
     * content matches it, and that reload can still throw IMException. On failure the content is
     * left as it was.
     */
    public boolean modify (Vector<String> mods) throws IMException {

        if(mods==null)
            throw new NullPointerException("Mod Vector cannot be null");

        if(modify(m_study, m_mode, mods.toArray(new String[0]), m_locked)) {
            load(null);
            return true;
        }
        else
            return false;
    }

    /**
     * This will override the old backup if any.
     */
    public boolean backup () throws IMException {

        // Empty content is loaded first. If no file exists there is nothing to back up: the
        // backup is empty, and restore() removes the file made since.
        if(m_content.isEmpty()&&!load()) {
            m_backup = new IMProperties();
            return false;
        }

        // A fresh object each time, filled by copying the entries, so later loads into m_content
        // do not alter the backup.
        m_backup = new IMProperties();
        m_backup.putAll(m_content);
        return true;
    }

    /**
     * Returns false with no backup or no data location. An empty backup deletes storestate.rec and
     * returns the delete result. Otherwise the backup is written back through a temporary file.
     */
    public boolean restore () {
        String ldir = RepositoryHandler.getLocation
            (RepositoryHandler.DATA, m_study);

        if(m_backup!=null && m_backup.isEmpty() && ldir!=null)
            return new File(ldir+"/.info/storestate.rec").delete();
        if(m_backup!=null && !m_backup.isEmpty() && ldir!=null) {
            File target = new File(ldir+"/.info/storestate.rec");

            // Time plus counter gives a per-call name in the same directory, so storestate.rec is
            // replaced only by renaming a completely written file.
            File backup =  new File(ldir +"/.info/.ss_"+
                                    System.currentTimeMillis()+"."+
                                    Helper.getCounter());
            m_backup.recWrite(backup.getPath());
            if(!backup.renameTo(target)) {
                // A failed rename removes the temporary file so no stray .ss_ files remain.
                backup.delete();
                return false;
            }
            return true;
        }
        return false;
    }
}
