/*
 * Frees disk space in the DICOM repository by deleting the oldest received studies. runCommand
 * reads percentage thresholds from the environment and limit.conf, and parseDiskInfo turns the
 * disk_info file into per-section, per-filesystem usage. From these runCommand derives a reclaim
 * target and a remind target. It then walks old studies oldest first, measures each with du
 * through the size helpers, deletes while below the reclaim target, and reports a NONE, WARN or
 * REMIND state. setKeepReports is called from runCommand before any deletion and decides between
 * partial and full removal.
 */
package mellevex.util;

import mellevex.dcprocessing.StudyRemover;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class MakeSpaceTask extends IMScript {  
  /**
   * Computed once at class load from the last path element of REPOSITORY_DICOM_DATA; it is the
   * subject passed to every handleState call.
   */
  private static final String DICOM_REP = new File(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA")).getName();
  
  /**
   * Section headers of disk_info, written there with a trailing colon.
   */
  public static final String CACHE = "CACHE";
  public static final String PROCESSED = "PROCESSED";
  public static final String DATA = "DATA";
 
  /**
   * Property keys within a filesystem block of disk_info; values are whole numbers kept as
   * strings.
   */
  public static final String TOTAL = "TOTAL";
  public static final String USED = "USED";
  public static final String MYUSED = "MYUSED";
  public static final String FREE = "FREE";
  
  /**
   * Set only through setKeepReports, which keeps the flag and the rule vector consistent.
   */
  boolean m_keepReports = false;
  Vector<String> m_reportRules = null;
  
  /**
   * Parses lines such as "DATA:", "FS=/dev/sda1", "TOTAL=1000", "FREE=200" into
   * {DATA={/dev/sda1={TOTAL=1000, FREE=200}}}. Empty lines are skipped by the tokenizer. Any
   * malformed line throws IMException naming the line number.
   */
  public static Map<String, Map<String, Properties>> parseDiskInfo() throws IMException {
    String f = IMEnvBase.getEnv("VAR") + "/disk_info";
    
    Map<String, Map<String, Properties>> res = new HashMap<String, Map<String, Properties>>();
    StringTokenizer tokenizer = new StringTokenizer(Helper.readTextFile(f),
                                                    "\n");
    
    String keyword = null;
    String fileSystem = null;
    int line_count = 0;
    while (tokenizer.hasMoreTokens()) {
      String next_token = tokenizer.nextToken();
      line_count ++;
      // A line without '=' must be one of the three section headers.
      if (next_token.indexOf('=') == -1) {
        // Resetting the filesystem forces an FS= line after each header before any property line
        // is accepted.
        fileSystem = null;
        
        if (next_token.equals(CACHE + ':')) {
          keyword = CACHE;
        } else if (next_token.equals(PROCESSED + ':')) {
          keyword = PROCESSED;
        } else if (next_token.equals(DATA + ':')) {
          keyword = DATA;
        } else {
          throw new IMException("It seems that " + f + 
                                " contains corrupted data (line #" + line_count + ")");
        }
        
        // A repeated header reuses the existing map, so blocks for one section may be spread
        // through the file.
        if (res.containsKey(keyword) == false) {
          res.put(keyword, new HashMap<String, Properties>());
        }
        
        continue;
      } //if (next_token.indexOf == -1)
      
      // A property line before any header is rejected.
      if (keyword == null) {
        throw new IMException("It seems that " + f + 
        " contains corrupted data (line #" + line_count + ")");
      }
      
      Map<String, Properties> drive_info_map = res.get(keyword);
      
      // FS= only switches the current filesystem; its Properties entry is created below, once a
      // property line follows.
      if (next_token.startsWith("FS=")) {
        fileSystem = next_token.substring(3);
        continue;
      } //if next_token.startsWith("FS=")
      
      if (fileSystem == null) {
        throw new IMException("It seems that " + f + 
        " contains corrupted data (line #" + line_count + ")");
      }
      
      if (!drive_info_map.containsKey(fileSystem)) {
        drive_info_map.put(fileSystem, new Properties());
      }
      
      Properties fs_info = drive_info_map.get(fileSystem);
      String value = null;
      
      if (next_token.startsWith(TOTAL + '=')) {
        value = next_token.substring(TOTAL.length() + 1);
        try {
          // Parsing only validates the number; the original text is what gets stored.
          Long.parseLong(value);
        }
        catch (NumberFormatException e) {
          throw new IMException("It seems that " + f +
                                " contains corrupted data (line #" + line_count + ")");
        }
        fs_info.setProperty(TOTAL, value);
      }
      else if (next_token.startsWith(USED + '=')) {
        value = next_token.substring(USED.length() + 1);
        try {
          Long.parseLong(value);
        }
        catch (NumberFormatException e) {
          throw new IMException("It seems that " + f +
                                " contains corrupted data (line #" + line_count + ")");
        }
        fs_info.setProperty(USED, value);
      }
      else if (next_token.startsWith(MYUSED + '=')) {
        value = next_token.substring(MYUSED.length() + 1);
        long usageLong = 0;
        try {
          usageLong = Long.parseLong(value);
        }
        catch (NumberFormatException e) {
          throw new IMException("It seems that " + f +
                                " contains corrupted data (line #" + line_count + ")");

        }
        // MYUSED lines add up instead of overwriting: MYUSED=30 then MYUSED=20 for one filesystem
        // stores 50. TOTAL, USED and FREE keep the last value seen.
        if (fs_info.containsKey(MYUSED)) {
          usageLong += Long.parseLong(fs_info.getProperty(MYUSED));
        }
        fs_info.setProperty(MYUSED, "" + usageLong);
      }
      else if (next_token.startsWith(FREE + '=')) {
        value = next_token.substring(FREE.length() + 1);
        try {
          Long.parseLong(value);
        }
        catch (NumberFormatException e) {
          throw new IMException("It seems that " + f +
                                " contains corrupted data (line #" + line_count + ")");
        }
        fs_info.setProperty(FREE, value);
      } else {
        throw new IMException("Unknown property in " + f + " at line #" + line_count);
      }
      
    } //while tokens.hasMoreTokens
    
    return res;
  }

  private int getIntValue(Properties prop, String key) {
    return getIntValue(prop, key, 0);
  }
  
  /**
   * Returns def when the key is missing (parseInt of null throws) or the value is not an int.
   */
  private int getIntValue(Properties prop, String key, int def) {
    int res = def;
    try {
      res = Integer.parseInt(prop.getProperty(key));
    }
    catch (Throwable t) {      
    }
    
    return res;
  }
  
  /**
   * Runs du -Lks and takes the text before the first tab, so "2048\t/path" yields 2048. Any
   * failure, such as a missing tab or an unparsable number, yields 0.
   */
  private static int getDirectorySize(String directory) {
    int size = 0;
    
    if (directory == null || directory.length() == 0) {
      return size;
    }
    
    RunCommandResult rcr = null;
    
    try {
      rcr = Helper.runCommandEx(new String[] {"du", "-Lks", directory},
                                null);

      String res = rcr.getOutput();
      size = Integer.parseInt(res.substring(0, res.indexOf("\t")));
    }
    catch (Throwable t) {      
    }
    
    return size;
  }
  
  /**
   * Captures the study's DATA time properties before du and writes the captured values back
   * afterwards.
   */
  private static int getStudyDataSize(String uid) {
    int[] time = RepositoryHandler.getTimeProperties(RepositoryHandler.DATA, uid);
    int size = getDirectorySize(RepositoryHandler.getLocation(RepositoryHandler.DATA,
                                                              uid));
    RepositoryHandler.setTimeProperties(RepositoryHandler.DATA, uid, time);
    
    return size;
  }
  
  public static int getStudyProcessedSize(String uid) {
    int[] time = RepositoryHandler.getTimeProperties(RepositoryHandler.PROCESSED, uid);
    int size = getDirectorySize(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED,
                                                              uid));
    RepositoryHandler.setTimeProperties(RepositoryHandler.PROCESSED, uid, time);
    
    return size;
  }
  
  /**
   * Lists non-hidden regular files directly under path. A file matches when its name is in objs.
   * Without exact it also matches when its name is an object name followed by '.' or '_': for
   * object "1.2.3", "1.2.3.jpg" and "1.2.3_x" match but "1.2.34" does not. The matched paths are
   * summed by one du call; every failure returns 0.
   */
  private static int getObjectsSize(String path, Set<String> objs, boolean exact) {
    int size = 0;
    
    if (path == null || path.length() == 0) {
      return size;
    }    
    
    StringBuffer sb = new StringBuffer(1024);
    
    File p = new File(path);
    String[] files = p.list();
    char dotOrUnderscore;
    
    for (String f : files == null ? new String[0] : files) {
      if (f.startsWith(".")                           // skipping hidden files
          || (new File(p, f)).isDirectory()           // skipping directories
          ) {
        continue;
      }
      
      if (objs.contains(f)) {
        sb.append(path + '/' + f).append('\0');
        continue; // file is in the list. don't check it twice
      } else if (exact) {
        continue;
      }
      
      // Exact names were handled above, so any f reaching here that starts with file is strictly
      // longer, which keeps charAt in range.
      for (String file : objs) {
        if (f.startsWith(file)) { // object name followed by '.' or '_'
          dotOrUnderscore = f.charAt(file.length());
          if (dotOrUnderscore == '.' || dotOrUnderscore == '_') {
            sb.append(path + '/' + f).append('\0');
          }
        }
      }
    }
    
    if (sb.length() == 0) {
      return size; // nothing to measure
    }    
    
    // now write the long, NULL separated list of obj names to file
    // and pass it to du
    File lst = null;
    // The NUL-separated list goes through a temp file under TMP so its length is not bound by
    // command-line argument limits.
    try {
      lst = File.createTempFile("duLst", ".dat", 
                              new File(IMEnvBase.getEnv("TMP")));
      Helper.writeTextFile(lst.getAbsolutePath(), sb.toString());
    }
    catch (IOException ioe) {
      if (lst != null) {
        lst.delete();
      }
      return size; 
    }

    try {
      RunCommandResult rcr =
        Helper.runCommandEx(new String[] {"du", "-cLks", 
                                          "--files0-from=" + lst.getAbsolutePath()
                                         },
                            null);
      
      String res = rcr.getOutput();
      int marker = res.lastIndexOf('\t');
      // With -c, du ends with a total line, and the last tab precedes "total". The text from the
      // newline before that tab up to the tab is the sum: for "10\ta\n20\tb\n30\ttotal\n" it is
      // "\n30", trimmed to 30.
      size = Integer.parseInt(res.substring(res.lastIndexOf('\n', marker),
                                            marker).trim());               
    }
    catch (Throwable t) {    
    }
    
    // Reached whether or not du succeeded, so the temp list is always removed once written.
    lst.delete();

    return size;
  }
  
  /**
   * DATA matching is exact: only the listed file names are measured.
   */
  private static int getObjectsDataSize(String studyUID, Set<String> objs) {
    int[] time = RepositoryHandler.getTimeProperties(RepositoryHandler.DATA, studyUID);
    int size = getObjectsSize(RepositoryHandler.getLocation(RepositoryHandler.DATA,
                                                            studyUID),
                              objs,
                              true);
    RepositoryHandler.setTimeProperties(RepositoryHandler.DATA, studyUID, time);
    
    return size;
  }
  
  /**
   * PROCESSED matching also counts files whose names extend an object name with '.' or '_'.
   */
  private static int getObjectsProcessedSize(String studyUID, Set<String> objs) {
    int[] time = RepositoryHandler.getTimeProperties(RepositoryHandler.PROCESSED, studyUID);
    int size = getObjectsSize(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED,
                                                            studyUID),
                              objs,
                              false);
    RepositoryHandler.setTimeProperties(RepositoryHandler.PROCESSED, studyUID, time);
    
    return size;
  }

  /**
   * When reports are kept, the single rule "!report" is stored and later passed to both
   * getDeletableFiles and partialDelete; otherwise the rules are null.
   */
  void setKeepReports(boolean keepReports) {
    m_keepReports = keepReports;
    
    if (m_keepReports) {
      Vector<String> ruleVector = new Vector<String>();
      ruleVector.add("!report");
      m_reportRules = ruleVector;
    } else {
      m_reportRules = null;
    }
  }
  
  /**
   * Any exception is logged and turned into false, so the caller adds nothing to gain for that
   * study.
   */
  private boolean deleteStudy(IMScriptContext context, String uid) 
  {
    boolean r;
    
    try {
      if (m_keepReports) {
        r = StudyRemover.partialDelete(context, uid, null, m_reportRules);
      } else {
        r = StudyRemover.removeStudy(context, uid, null, null, false);
      }
    } catch (Throwable t) {
      Helper.ERRORLOG("MakeSpace", "Exception when deleting " + uid + " [" + m_keepReports + "]: " + Helper.throwable2String(t));
      r = false;
    }
    
    return r;
  }
  
  /**
   * The only option is -n, which sets FromCheckSpace; runCommand forwards it to checkspace.sh.
   * Option errors are ignored, and the method always returns true.
   */
  protected boolean parseArguments(String[] args, Properties prop)
  {
    if (null == args) {
      return true;
    }
    
    GetOpt go;
    try {
      go = new GetOpt(args, "n");
      String opt = null;
      while (null != (opt = go.getNextOption())) {
        if ("n".equals(opt)) {
          prop.setProperty("FromCheckSpace", "true");
        }
      }
    } catch (Throwable t) {
    }

    return true;
  }
  
  protected int runCommand(Properties task_props,
                           int cyclecount,
                           IMScriptContext context)
  {
    String rule = "The daily cleanup process";
    
    Syslog log = new Syslog("MakeSpaceTask", 0, IMEnvBase.getEnv("LOG_FACILITY"));
    
    boolean fromCheckSpace = "true".equals(task_props.getProperty("FromCheckSpace"));
    
    // Environment values are put in first and limit.conf is read into the same object; a null
    // environment value is ignored by the catch.
    IMProperties lprop = new IMProperties();
    try {
      lprop.setProperty("SAFETY_FREE_LIMIT", IMEnvBase.getEnv("SAFETY_FREE_LIMIT"));
      lprop.setProperty("MINIMAL_CACHE_SIZE", IMEnvBase.getEnv("MINIMAL_CACHE_SIZE"));
    } catch (Throwable t) {      
    }    
    lprop.recRead(IMEnvBase.getEnv("CONF") + "/limit.conf");
    
    // NO_DELETE=true only reports state, NO_DELETE=report deletes but keeps reports, and any other
    // value deletes whole studies.
    boolean noDelete = "true".equals(lprop.getProperty("NO_DELETE"));    
    
    if ("report".equals(lprop.getProperty("NO_DELETE"))) {
      setKeepReports(true);
    } else {
      setKeepReports(false);
    }
    
    int safetyFreeLimit = getIntValue(lprop, "SAFETY_FREE_LIMIT"); // percent
    int minimalCacheSize = getIntValue(lprop, "MINIMAL_CACHE_SIZE");// percent

    // If either percentage is missing or zero, both fall back together to 10 and 15.
    if (safetyFreeLimit == 0 || minimalCacheSize == 0) {
      safetyFreeLimit = 10;
      minimalCacheSize = 15;
    }
    
    // Defaults to the safety limit plus 5, e.g. 15 when the safety limit is 10.
    int remindFreeLimit = getIntValue(lprop, "REMIND_FREE_LIMIT",
                                      safetyFreeLimit + 5);    
    
    // Age in days a study must exceed to be a candidate; 7 unless daily.rec supplies PurgeLimit.
    long purgeLimit = 7; // days
    try {
      purgeLimit = Long.parseLong(IMProperties.readValueFromFile(IMEnvBase.getEnv("CONF") + 
                                                                 "/daily.rec",
                                                                 "PurgeLimit"));
    }
    catch (Throwable t) {
    }

    Properties props = null;
    
    Map<String, Map<String, Properties>> disk_info = null;
    try {
      disk_info = parseDiskInfo();
    }
    catch (IMException processException) {
      log.syslog(3, processException.getMessage());
      return 1;
    }
    
    long size = 0;
    long freeCache_total = 0;
    long free_totals = 0;
    
    Map<String, Properties> dataDiskInfoMap = disk_info.get(DATA);
    Map<String, Properties> cacheDiskInfoMap = disk_info.get(CACHE);
    
    // go the mount points of the data place
    for (String partition : dataDiskInfoMap.keySet()) {
      props = dataDiskInfoMap.get(partition);
      
      size += Long.parseLong(props.getProperty(TOTAL));
      free_totals += Long.parseLong(props.getProperty(FREE));
      
      if (cacheDiskInfoMap.containsKey(partition)) {
        freeCache_total += Long.parseLong(cacheDiskInfoMap.get(partition).getProperty(MYUSED));
      }        
    }    
    
    // minimal cache and safety free
    long reclaim = size/100*(safetyFreeLimit + minimalCacheSize)
                     - (freeCache_total + free_totals);
    long remind = size/100*(remindFreeLimit + minimalCacheSize)
                     - (freeCache_total + free_totals);
    
    // Both targets already met: state NONE, exit 0.
    if (reclaim <= 0 && remind <= 0) {
      // nothing to do
      IMMessageWrapper.handleState("NONE", DICOM_REP, rule);
      log.syslog(6, "Nothing to do");
      return 0;
    }
    
    // Without deletion only the state is set: WARN if the safety target is missed, REMIND if only
    // the remind target is.
    if (noDelete) {
      if (reclaim > 0) {
        IMMessageWrapper.handleState("WARN", DICOM_REP, rule);
      } else {
        IMMessageWrapper.handleState("REMIND", DICOM_REP, rule);
      }
      
      return 0;
    }
    
    PreparedStatement stmt = null;
    ResultSet rs = null;

    Properties verifiedStudies = new Properties();
    try {

      int gain = 0;
      
      String study_table = IMEnvBase.getEnv("STUDYTBL");

      String study_uid, pat_id;

      // Studies with a non-empty FOLDER are collected first and skipped during deletion.
      String query = "select distinct STYIUID from " + study_table +
                     " where FOLDER<>''";
      stmt =  IMEnv.getDB().prepareStatement(query);
      rs = stmt.executeQuery();
      TreeSet<String> spoolStudies = new TreeSet<String>();      
      while (rs.next()) {
        spoolStudies.add(rs.getString("STYIUID"));
      }      
      rs.close();
      stmt.close();
      
      // E.g. with 7 days the cutoff is now minus 604,800,000 ms. It is compared as text against
      // RCVDATE concatenated with RCVTIME, so the string format from longToDateTime must sort the
      // same way.
      long purge_time_limit = System.currentTimeMillis() - 
                    purgeLimit * 24L * 60L * 60L * 1000L;

      String last_possible_received = Helper.longToDateTime(purge_time_limit);
      
      int removed = 0;
      // Candidates: not in a folder, MAINST not negative, received before the cutoff, oldest
      // first.
      query = "select STYIUID,PNAME,RCVDATE,RCVTIME from " + study_table + 
                " where FOLDER='' and MAINST >= 0 AND concat(RCVDATE,RCVTIME)<'" +
                last_possible_received + "' " +
                "order by RCVDATE,RCVTIME";
      
      stmt =  IMEnv.getDB().prepareStatement(query);
      rs = stmt.executeQuery();
      while (true) {
        // get the next oldest study
        if ((gain >= reclaim && gain >= remind) || !rs.next()) {
          break;
        }        
        
        // below the reclaim target the study is deleted, otherwise only counted
        boolean mustReclaim = gain < reclaim;
        
        study_uid = rs.getString("STYIUID"); 
        
        if (spoolStudies.contains(study_uid) ||
            null != verifiedStudies.getProperty(study_uid)) {
          continue; // study is still referenced by a folder
        }        
        
        String scr = IMEnvBase.getEnv("CASES_HOME") + "/isStudyDeletable.sh";
        
        // The study is a candidate only if the script exits 0 and prints exactly "None" or
        // "Directory".
        RunCommandResult rcr = Helper.runCommandEx(new String[] {scr, "-f", "-s", study_uid},
                                                   new String[] {"HOME=" + IMEnvBase.getEnv("HOME"), "REFCOUNT_VAR=" + IMEnvBase.getEnv("REFCOUNT_VAR"),
                                                   "REPOSITORY_DATA_DICOM=" + IMEnvBase.getEnv("REPOSITORY_DATA_DICOM")});
        if (0 != rcr.getExitCode() ||
            (!"None".equals(rcr.getOutput()) && !"Directory".equals(rcr.getOutput()))) {
          continue;
        }  
        
        int processedSize = 0;
        int dataSize = 0;
        
        // With reports kept, only the files returned by getDeletableFiles are measured; an empty
        // set leaves both sizes 0, and an exception skips the study.
        if (m_keepReports) {
          try {
            Set<String> studyFiles = StudyRemover.getDeletableFiles(study_uid, m_reportRules);
            
            if (studyFiles.size() > 0) {
              dataSize = getObjectsDataSize(study_uid, studyFiles);
              processedSize = getObjectsProcessedSize(study_uid, studyFiles);
            } 
            
          } catch (Exception e) {
            log.syslog(3,
                "Exception while calculating study size for " + study_uid + 
                " [" + Helper.throwable2String(e) + "]");
            // skip to the next study
            continue;
          }
        } else {
          processedSize = getStudyProcessedSize(study_uid);
          dataSize = getStudyDataSize(study_uid);
        }
        
        // Below reclaim, gain grows only when deletion succeeds. Past it, sizes are only added up,
        // measuring how much more old data exists toward the remind target.
        if (mustReclaim) {
          pat_id = rs.getString("PNAME");
    
          log.syslog(6, 
                     "Delete study: " + study_uid + " " + pat_id );
          if (deleteStudy(context, study_uid)) {
            gain += dataSize + processedSize;
            ++removed;
          }
        } else {
          gain += dataSize + processedSize;
        }
      } // while rs.next
      
      rs.close();
      
      // E.g. reclaim 50,000, remind 100,000, gain 70,000 gives REMIND; gain under 50,000 gives
      // WARN.
      if (gain < reclaim) {
        IMMessageWrapper.handleState("WARN", DICOM_REP, rule);
      }
      else if (gain < remind) {
        IMMessageWrapper.handleState("REMIND", DICOM_REP, rule);
      }
      else {
        IMMessageWrapper.handleState("NONE", DICOM_REP, rule);
      }
      
      // checkspace.sh is rerun only when at least one study was removed, with -n if this run was
      // itself started with -n.
      if (removed > 0) {
        Vector<String> params = new Vector<String>();
        params.add(IMEnvBase.getEnv("CASES_HOME") + "/checkspace.sh");
        if (fromCheckSpace) {
          params.add("-n");
        }

        Helper.runCommand(params.toArray(new String[0]), null);
      }
      
    } catch (SQLException sqle) {
      sqle.printStackTrace();
      return 1;
    } finally {
      try {
        if (stmt != null) stmt.close();
      } catch (SQLException e) {
      }
    }

    return 0;
  }

  protected String getDisplayName(Properties task_props)
  {
    return "Deletes old studies to make space for new ones";
  }

  /**
   * Declares System.DISK as the single resource this task uses.
   */
  protected List<String> getResources(Properties task_props) {
    ArrayList<String> a = new ArrayList<String>();
    
    a.add("System.DISK");
    return a;
  }
}
