package mellevex.layout.datasource;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * One record of a DBLDSEntry: a row of a table with its values as read from the database and as
 * edited, and the records of the tables joined to it. A record not yet in the database has a
 * generated row ID ("new...") until its ID fields are given.
 */
public class DBLDSRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String m_stable;
	/** the values of the table's ID fields */
	public List<String> m_rowID;
	public DBLDSRecord m_parent;
	/** the records of each joined table */
	public final Map<String, List<DBLDSRecord>> m_children = new LinkedHashMap<String, List<DBLDSRecord>>();
	/** the removed records of each joined table, deleted from the database on save */
	public final Map<String, List<DBLDSRecord>> m_deletedChildren = new HashMap<String, List<DBLDSRecord>>();

	private final DBLDSEntry m_entry;
	/** colid to value, as in the database */
	private final Properties m_dbValues = new Properties();
	/** colid to value, as edited */
	private final Properties m_values = new Properties();
	private boolean m_isNew = true;

	public DBLDSRecord(String table, DBLDSEntry entry) {
		m_stable = table;
		m_entry = entry;
		m_rowID = entry.generateUniqueID(table);
		for (String joined : entry.m_dataSource.getJoinedTableNames(table)) {
			m_children.put(joined, new ArrayList<DBLDSRecord>());
		}
	}

	public void addChild(DBLDSRecord rec) {
		rec.m_parent = this;
		m_children.computeIfAbsent(rec.m_stable, t -> new ArrayList<DBLDSRecord>()).add(rec);
	}

	/**
	 * Removes the record; one that is in the database is kept to be deleted on save.
	 */
	public void removeChild(DBLDSRecord rec) {
		m_children.get(rec.m_stable).remove(rec);
		if (!rec.m_isNew) {
			m_deletedChildren.computeIfAbsent(rec.m_stable, t -> new ArrayList<DBLDSRecord>()).add(rec);
		}
	}

	public Set<DBLDSRecord> getSubTreeRecs(boolean includeSelf) {
		Set<DBLDSRecord> recs = new HashSet<DBLDSRecord>();
		if (includeSelf) {
			recs.add(this);
		}
		for (List<DBLDSRecord> children : m_children.values()) {
			for (DBLDSRecord child : children) {
				recs.addAll(child.getSubTreeRecs(true));
			}
		}
		return recs;
	}

	private List<String> getIDFields() {
		List<String> ids = new Vector<String>();
		for (FieldPointer fp : m_entry.getIDField(m_stable)) {
			ids.add(fp.m_sfieldID);
		}
		return ids;
	}

	/**
	 * @return the edited value of the field; for an unset ID field the row ID's
	 */
	public String getCurrentValue(String fieldID, String def) {
		int id = getIDFields().indexOf(fieldID);
		return m_values.getProperty(fieldID, id == -1 ? def : m_rowID.get(id));
	}

	/**
	 * Sets the edited value; a new ID field value gives the record its new row ID.
	 */
	public void setValue(String fieldID, String value) {
		m_values.setProperty(fieldID, value);
		List<String> rowID = new Vector<String>();
		for (String id : getIDFields()) {
			rowID.add(getCurrentValue(id, null));
		}
		if (!rowID.equals(m_rowID)) {
			m_entry.updateID(m_stable, m_rowID, rowID);
			m_rowID = rowID;
		}
	}

	/**
	 * Loads the row with the ID values, and the rows of the joined tables that belong to it.
	 */
	public void initFromDB(List<String> ids) throws SQLException {
		try (Statement st = IMEnv.getDB().createStatement();
				ResultSet rs = st.executeQuery("select * from " + m_stable + DBLayoutDataSource.whereClauseSingle(m_entry.getIDField(m_stable), ids))) {
			m_isNew = !rs.next();
			for (String colid : IMBaseFieldManager.getColidSet(m_stable)) {
				String value = m_isNew || IMBaseFieldManager.staticIsCalculated(colid) ? null : IMType.getValueFromRS(rs, IMBaseFieldManager.staticGetDbName(colid));
				if (value != null) {
					m_dbValues.setProperty(colid, value);
					m_values.setProperty(colid, value);
				}
			}
		}
		m_entry.updateID(m_stable, m_rowID, ids);
		m_rowID = ids;
		for (String table : m_children.keySet()) {
			List<FieldPointer> joinFields = new Vector<FieldPointer>();
			List<String> joinValues = new Vector<String>();
			for (String[] common : IMBaseFieldManager.getCommonFields(m_stable, table)) {
				joinFields.add(new FieldPointer(table, common[1]));
				joinValues.add(getCurrentValue(common[0], null));
			}
			List<List<String>> childIDs = new ArrayList<List<String>>();
			try (Statement st = IMEnv.getDB().createStatement();
					ResultSet rs = st.executeQuery("select * from " + table + DBLayoutDataSource.whereClauseSingle(joinFields, joinValues))) {
				while (rs.next()) {
					List<String> childID = new Vector<String>();
					for (FieldPointer fp : m_entry.getIDField(table)) {
						childID.add(IMType.getValueFromRS(rs, IMBaseFieldManager.staticGetDbName(fp.m_sfieldID)));
					}
					childIDs.add(childID);
				}
			}
			for (List<String> childID : childIDs) {
				m_entry.addRecord(table, this).initFromDB(childID);
			}
		}
	}

	/**
	 * Applies the posted values of the record's fields (FieldInstancePointer form input names),
	 * and of its joined records.
	 */
	public void initFromRequest(IMRequest request) {
		Properties posted = new Properties();
		for (String name : request.stringPropertyNames()) {
			FieldInstancePointer fip = FieldInstancePointer.decomposeFormInputName(name);
			if (fip != null && m_stable.equals(fip.m_source.m_stable) && m_rowID.equals(fip.m_rowID)) {
				posted.setProperty(fip.m_sfieldID, request.getVal(name));
			}
		}
		for (String colid : posted.stringPropertyNames()) {
			setValue(colid, posted.getProperty(colid));
		}
		for (List<DBLDSRecord> children : m_children.values()) {
			for (DBLDSRecord child : new ArrayList<DBLDSRecord>(children)) {
				child.initFromRequest(request);
			}
		}
	}

	/**
	 * Writes the record and its joined records: deletes the removed ones, inserts the new ones and
	 * updates the changed ones; a joined record takes the values of the common fields from its
	 * parent.
	 *
	 * @return the fields written
	 */
	public Set<FieldInstancePointer> saveToDB(DBLayoutDataSource ds) throws SQLException {
		Set<FieldInstancePointer> written = new HashSet<FieldInstancePointer>();
		for (List<DBLDSRecord> deleted : m_deletedChildren.values()) {
			for (DBLDSRecord rec : deleted) {
				for (DBLDSRecord sub : rec.getSubTreeRecs(true)) {
					if (!sub.m_isNew && !ds.deleteRecord(sub.m_stable, sub.m_rowID)) {
						throw new SQLException("Deleting " + sub.m_stable + sub.m_rowID + " failed.");
					}
				}
			}
		}
		m_deletedChildren.clear();
		if (m_isNew) {
			for (String id : getIDFields()) {
				setValue(id, getCurrentValue(id, null));
			}
		}
		Map<String[], String[]> changes = new HashMap<String[], String[]>();
		String recKey = m_rowID.size() > 1 ? FieldInstancePointer.encode(m_rowID) : m_rowID.get(0);
		for (String colid : m_values.stringPropertyNames()) {
			String old = m_isNew ? "" : m_dbValues.getProperty(colid, "");
			if (m_isNew || !m_values.getProperty(colid).equals(old)) {
				changes.put(new String[] { m_stable, recKey, colid }, new String[] { old, m_values.getProperty(colid) });
				written.add(new FieldInstancePointer(new FieldPointer(m_stable, colid), m_rowID));
			}
		}
		if (!changes.isEmpty() && !ds.applyFormData(changes)) {
			throw new SQLException("Saving " + m_stable + m_rowID + " failed.");
		}
		m_dbValues.clear();
		m_dbValues.putAll(m_values);
		m_isNew = false;
		for (List<DBLDSRecord> children : m_children.values()) {
			for (DBLDSRecord child : children) {
				for (String[] common : IMBaseFieldManager.getCommonFields(m_stable, child.m_stable)) {
					child.setValue(common[1], getCurrentValue(common[0], null));
				}
				written.addAll(child.saveToDB(ds));
			}
		}
		return written;
	}

	/**
	 * Makes the record and its joined records new ones, with generated IDs: saving then writes a
	 * copy.
	 */
	public void resetIDs() {
		for (String id : getIDFields()) {
			m_values.remove(id);
		}
		List<String> rowID = m_entry.generateUniqueID(m_stable);
		m_entry.updateID(m_stable, m_rowID, rowID);
		m_rowID = rowID;
		m_isNew = true;
		m_deletedChildren.clear();
		for (List<DBLDSRecord> children : m_children.values()) {
			for (DBLDSRecord child : children) {
				child.resetIDs();
			}
		}
	}

	public String toString(String indent) {
		StringBuilder sb = new StringBuilder(indent + m_stable + m_rowID + (m_isNew ? " new " : " ") + m_values + "\n");
		for (List<DBLDSRecord> children : m_children.values()) {
			for (DBLDSRecord child : children) {
				sb.append(child.toString(indent + "  "));
			}
		}
		return sb.toString();
	}
}
