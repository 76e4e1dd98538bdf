package mellevex.layout.datasource;

import mellevex.exception.IMContextException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.text.Format;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/** The class that wraps a record entry.
 ** <br>The structure of the table is defined by the <code>DataSourceTable</code>.
 ** The DataSourceTable is readable (maybe, in time, changeable) by <code>DBLDSEntry</code>.
 ** This DST contained in the DBLDS is special only in that it necessarily has a root table that is not null <ul>, and collapsed or joined tables need their <i>join Fields</i>.
 ***/
public class DBLDSEntry implements Serializable{
        private static final long serialVersionUID = 1L;

	/** The map of table records. Each DBLDSRecord is identified by the RecordPointer (table and row ID) of the row it corresponds to. */
		public     												Map<RecordPointer, DBLDSRecord> m_recordMap;
	/** the mother */                                                           DBLayoutDataSource m_dataSource;
	/** the counter to generate unique IDs. <br>Thread-Safety: static related operations synchronized */
                                            private static                       int                 keyPointer=0;
	/** Attaches the File name in getEntryName() */                        private                              String              m_sFileName = null;
        /** A thread-safe static counter to generate file names. Do not modify it from outside! <br>Counts from zero as the new DBLDSEntry are generated.*/
					    private                              static int         counter=0;
	/** the root of the record hierachy */				   private   			DBLDSRecord         m_rootRecord;
	/** to run the log the entries - should not get big */             public    			        Set<String>         m_wasPrinted = new HashSet<String>();
	/** to remember the last used temp name */							  private static long TEFNCOUNTER = 0;
	/** <i>IOStream </i>Special saving of the object to the given position to the file system. */
        public static String writeFile(IMSession session, DBLDSEntry entry) throws FileNotFoundException,IOException {
                // The data source and record map are detached so they are not written with the
                // entry, then put back afterwards. On read, the map is rebuilt from the root
                // record.
                DBLayoutDataSource stackedDS = entry.m_dataSource;
                entry.m_dataSource = null;
                Map /* RecordPointer --> DBLDSRecord */ stackedMap = entry.m_recordMap;
                entry.m_recordMap = null;
                // The entry name is fixed on first use, so repeated writes go to the same file.
                String entryName = entry.getEntryName(session);
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getEntryFileName(session, entryName)))) {
                oos.writeObject(entry);
		oos.close();
		} finally {
                entry.m_dataSource = stackedDS;
                entry.m_recordMap = stackedMap;
		}
                return entryName;
	}
	/** <i>IOStream </i>Special saving of the object to the given position to the file system. */
	public static String writeTmpFile(IMSession session, DBLDSEntry entry) throws FileNotFoundException,IOException {
		// Each call takes a fresh temp name.
		return writeTmpFile(session, entry, generateTmpEntryName());
	}
	public static String writeTmpFile(IMSession session, DBLDSEntry entry, String entryName) throws FileNotFoundException,IOException {
		DBLayoutDataSource stackedDS = entry.m_dataSource;
		entry.m_dataSource = null;
		Map /* RecordPointer --> DBLDSRecord */ stackedMap = entry.m_recordMap;
		entry.m_recordMap = null;
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getTmpEntryFileName(entryName)))) {
		oos.writeObject(entry);
		oos.close();
		} finally {
		entry.m_dataSource = stackedDS;
		entry.m_recordMap = stackedMap;
		}
		return entryName;
	}
	/** reads the entry from the given file; the file is deleted unless keepFile is true */
	private static DBLDSEntry readFile_(IMSession session, String entryName, String sFullFileName, DBLayoutDataSource dataSource, boolean keepFile) throws FileNotFoundException,IOException,ClassNotFoundException, IMContextException {
		DBLDSEntry ret;
		// A missing file raises a context exception naming the entry; the session output is
		// flushed first.
		if (!new File(sFullFileName).exists()) {
			session.out.flush();
			throw new IMContextException(
					LocalizedMessage.getCompoundMessage(
							"EXCEPTION_CONTEXT_MISSING_MESSAGE",
							new Format[]{null},
							new Object[]{entryName},
							false),
							dataSource.getSession().request.getRequestURI()
				);
		}
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(sFullFileName))) {
		ret = (DBLDSEntry)ois.readObject();
		// The stream is closed before the file may be deleted.
		ois.close(); // before deletion
		}
		if (!keepFile) new File(sFullFileName).delete();
		// restore the fields that were not serialized
		ret.m_dataSource = dataSource;
		ret.resetRecordMap();
		return ret;
	}
	private void resetRecordMap() {
		if (m_recordMap == null)
			m_recordMap = new HashMap();
		else
			m_recordMap.clear();
		// The map is rebuilt from the whole tree under the root.
		fillRecordMap(m_rootRecord);
	}
	private void fillRecordMap(DBLDSRecord rec) {
		// Records are keyed by table and row ID.
		m_recordMap.put(new RecordPointer(rec.m_stable, rec.m_rowID), rec);
		Set subtables = rec.m_children.keySet();
		for (Iterator ittabl = subtables.iterator(); ittabl.hasNext(); ) {
			String tablename = (String)ittabl.next();
			List subrecords = rec.m_children.get(tablename);
			for (int i = 0; i < subrecords.size(); i++) {
				DBLDSRecord subrec = (DBLDSRecord)subrecords.get(i);
				fillRecordMap(subrec);
			}
		}
		// Deleted children are registered too, so they stay reachable by pointer.
		subtables = rec.m_deletedChildren.keySet();
		for (Iterator ittabl = subtables.iterator(); ittabl.hasNext(); ) {
			String tablename = (String)ittabl.next();
			List subrecords = rec.m_deletedChildren.get(tablename);
			for (int i = 0; i < subrecords.size(); i++) {
				DBLDSRecord subrec = (DBLDSRecord)subrecords.get(i);
				fillRecordMap(subrec);
			}
		}
	}
	/** Deletes the file. */
        public static DBLDSEntry readFile(IMSession session, String entryName, DBLayoutDataSource dataSource) throws FileNotFoundException,IOException,ClassNotFoundException, IMContextException {
		return readFile(session, entryName, dataSource, false);
	}
	/** Deletes the file unless keepFile is true. */
	public static DBLDSEntry readFile(IMSession session, String entryName, DBLayoutDataSource dataSource, boolean keepFile) throws FileNotFoundException,IOException,ClassNotFoundException, IMContextException {
		String entryFileName = getEntryFileName(session, entryName);
		Helper.DEBUG("DBLDSEntry", "filename: " + entryFileName);
	    return readFile_(session, entryName, entryFileName, dataSource, keepFile);
    }
	/** Deletes the file. */
    public static DBLDSEntry readTmpFile(IMSession session, String entryName, DBLayoutDataSource dataSource) throws FileNotFoundException,IOException,ClassNotFoundException, IMContextException {
		return readTmpFile(session, entryName, dataSource, false);
    }
	/** Deletes the file unless <code>keepFile</code> is true. */
    public static DBLDSEntry readTmpFile(IMSession session, String entryName, DBLayoutDataSource dataSource, boolean keepFile) throws FileNotFoundException,IOException,ClassNotFoundException, IMContextException {
		return readFile_(session, entryName, getTmpEntryFileName(entryName), dataSource, keepFile);
    }

	/** Facilitates the access to the DBDS (delegation). */
	public List<FieldPointer> getIDField(String table) { return m_dataSource.getIDField(table); }
	/** Propagates to the DBLDS. */
        public void setNonEditable(FieldInstancePointer fip_) { m_dataSource.addToNonEditableFields(fip_); }
	/** Determines a free entry name in the session directory (once), and returns it. */
        public synchronized String getEntryName(IMSession session) {
            // The name is chosen once per entry. The static counter is advanced past existing
            // files and the name taken, and wraps from Integer.MAX_VALUE to Integer.MIN_VALUE
            // instead of overflowing.
            if (m_sFileName==null) synchronized (DBLDSEntry.class) {
                while (new File(getEntryFileName(session, "entry_" + counter)).exists()) {
                    // check overflow:
                    if (counter<Integer.MAX_VALUE) counter++;
                    else counter = Integer.MIN_VALUE;
                }
                // this name is free.
	            m_sFileName = "entry_" + counter++;
            }
            return m_sFileName;
	}
        /** calls the getEntryFileName(String) subroutine */
        public String getEntryFileName(IMSession session) { return getEntryFileName(session, getEntryName(session)); }
	public static String getEntryFileName(IMSession session, String entryName) {
		// Entries live under USERS_DATA, in the profile user's directory, per session ID.
		return resolveEntryFile(IMEnvBase.getEnv("USERS_DATA") + "/" + session.getProfileUser() + "/Session_" + session._sid, entryName);
	}
	public static String getTmpEntryFileName(String entryName) {
		return resolveEntryFile(IMEnvBase.getEnv("TMP"), entryName);
	}
	/** builds the file name of an entry and makes sure it lies inside the given directory */
	private static String resolveEntryFile(String baseDir, String entryName) {
		String fileName = baseDir + "/" + entryName + ".rec";
		try {
			// The canonical file must lie under the canonical base directory. With base /tmp,
			// entry "../x" resolves to /x.rec and is rejected. The trailing separator keeps a
			// sibling such as /tmpx from passing.
			String dirPath = new File(baseDir + "/").getCanonicalPath();
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			if (!new File(fileName).getCanonicalPath().startsWith(prefix))
				throw new IllegalArgumentException("Invalid entry name: " + entryName);
		} catch (IOException e) {
			// A name whose path cannot be resolved is rejected the same way.
			throw new IllegalArgumentException("Invalid entry name: " + entryName);
		}
		return fileName;
	}
	/** calls the getTmpEntryFileName() subroutine */
	public static synchronized String generateTmpEntryName() {
		while(new File(getTmpEntryFileName("entry_" + ++TEFNCOUNTER)).exists());
		// The counter is pre-incremented, so the first candidate is entry_1, and existing files
		// are skipped.
		return "entry_" + TEFNCOUNTER;
	}
	/** Constructor */
        public DBLDSEntry(DBLayoutDataSource dataSource) {
        	m_recordMap = new HashMap();
        	m_dataSource = dataSource;
	}
        /** new single-element list */
        public static List<String> asList(String s) {
            List< String > ret = new Vector< String >();
            ret.add(s);
            return ret;
        }
	/* Operations that can be required on the side of <code>DBLDS</code> */
        
        /** initiates on singled-column table */
        public void initFromDB(String id) throws SQLException { initFromDB(asList(id)); }
	/**
	 * The map is cleared before the root record is created and loaded, so no stale records remain;
	 * the cursor is then set to the first row.
	 */
	public void initFromDB(List<String> ids) throws SQLException { m_recordMap.clear(); addRecord(m_dataSource.getTable(), null).initFromDB(ids); m_dataSource.setRepeatPointer(0); }
        public void initFromRequest(IMRequest request) { m_rootRecord.initFromRequest(request); }
        public Set<FieldInstancePointer> saveToDB() throws SQLException { return m_rootRecord.saveToDB(m_dataSource); }
        public synchronized List<String> generateUniqueID(String stable) {
	    List ret = new Vector();
	    // One value is generated per ID column; two ID columns give two values of the form
	    // "new<millis>_<n>", with n taken from the static keyPointer.
	    int size = m_dataSource.getIDField(stable).size();
	    for (int i=0; i<size; i++)
		synchronized (DBLDSEntry.class) { ret.add("new" + System.currentTimeMillis() + "_" + keyPointer++); }
	    return ret;
	}
	public void removeRecord(String stable, List<String> ids) {
		RecordPointer rp = new RecordPointer(stable, ids);
		Helper.DEBUG("DBLDSEntry.removeRecord", "removing " + rp);
		Helper.debugTrace();
		DBLDSRecord rec = m_recordMap.get(rp);
		if (rec == null) {
			Helper.DEBUG("DBLDSEntry.removeRecord", "recordMap=" + Helper.toString(m_recordMap));
			return;
		}
		// The record is detached from its parent before it and its subtree are removed from the
		// map.
		if (rec.m_parent != null)
			rec.m_parent.removeChild(rec);
		Set records = rec.getSubTreeRecs(true);
		for (Iterator it = records.iterator(); it.hasNext(); ) {
			DBLDSRecord subrec = (DBLDSRecord)it.next();
			m_recordMap.remove(new RecordPointer(subrec.m_stable, subrec.m_rowID));
		}
	}
	/** Records larger by a record belonging to "parent". If "parent" is "null", then it either is inserted into the rootRecord
	 		(if "stable" is the DBLDSE's root table) or raises an exception. However, "parent" may indeed be null */
        public DBLDSRecord addRecord(String stable, DBLDSRecord parent) {
    	    // Without a parent, the record becomes the root only for the data source's own table,
    	    // and it replaces any earlier root. With a parent, the table must be joined to the
    	    // parent's table.
    	    DBLDSRecord ret = new DBLDSRecord(stable, this);
            if (parent == null) /* assign fields as root */
		if (m_dataSource.getJoinDataSource(stable) == m_dataSource) /* there can be only one rootRecord, which is called rootRecord */
			m_rootRecord = ret;
		else
			throw new RuntimeException("Adding a record into a joined table without defining a \"parent\" record.");
	    else
		if (m_dataSource.getJoinDataSource(parent.m_stable).getJoinedTableNames().contains(stable))
	            parent.addChild(ret);
		else
			throw new RuntimeException(
				"Adding a record into a table that is not joined to the specified \"parent\" record's table."
				);
	    // The new record is registered under its generated row ID.
	    m_recordMap.put(new RecordPointer(stable, ret.m_rowID), ret);
	    return ret;
	}
	/** Answers the structure, which is an essential piece of an entryCook. */
	public DBLDSRecord getRootRecord() {
		return m_rootRecord;
	}
        public DBLDSRecord getRecord(String stable, List<String> ids) { return getRecord(new RecordPointer(stable, ids)); }
        public DBLDSRecord getRecord(RecordPointer rp) { return m_recordMap.get(rp); }
	
        @SuppressWarnings("unchecked")
		void updateID(String stable, List<String> oldkeys, List<String> newkeys) {
			RecordPointer oldPointer = new RecordPointer(stable, oldkeys);
			DBLDSRecord rec = m_recordMap.get(oldPointer);
			// When no record exists under the old keys, nothing changes.
			if (rec != null) {
				m_recordMap.remove(oldPointer);
				RecordPointer newPointer = new RecordPointer(stable, newkeys);
				m_recordMap.put(newPointer, rec);
			}
		}

        /** just calls the resetID function of <code>DBLDSRecord</code> */
		public void resetIDs() {
			m_rootRecord.resetIDs();
		}

	public String toString() {		return m_rootRecord.toString(""); }

}
