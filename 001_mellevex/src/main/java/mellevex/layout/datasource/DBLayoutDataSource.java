/*
 * Loads database rows for a layout as a tree of datasources. The root holds records of its table,
 * and each joined child holds the rows of another table that match the parent's current row
 * through shared columns. Children load lazily: moving a repeat pointer invalidates the subtree,
 * and the next read runs validate, which queries the child's table with the parent's join values.
 * When a DBLDSEntry is set on the root, reads and repeat counts come from that entry's record tree
 * instead of the database. The root keeps the tree's shared state, and applyFormData writes edits
 * back as inserts or updates per record.
 */
package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.expression.IMExpressionContextDBLDS;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.DBLDSWrapperStrictSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class DBLayoutDataSource extends LayoutDataSource {

    /**
     * Validation states of m_rows: NOT_VALIDATED means a child must reload before use; the other
     * two record whether the last load covered only the parent's current row or all parent rows.
     */
    private static final int NOT_VALIDATED = 0;

    private static final int SINGLE_VALIDATED = 1;

    private static final int MULTI_VALIDATED = 2;

    /**
     * Per-table SQL forms; only the root's map is read or written, and children delegate to it.
     */
    private final Properties m_SqlTableForms = new Properties();

    /**
     * Tables named by addIgnoredTable on this instance; kept per datasource, not delegated to the
     * root.
     */
    private final Set<String> m_ignorableTables = new HashSet<String>();

    /**
     * Explicit main table of the tree, set only on the root; getMainTable falls back to the root's
     * own table when this is null or empty.
     */
    private String m_mainTable;

    /** loaded records, one Properties (db column name -> value) per row **/
    private List<Properties> m_rows;

    // for levels for which m_parent != null, this is null
    private DBLDSEntry m_dbldsEntry;

    /**
     * In entry mode, the DBLDSRecord the repeat pointer selects; null when the pointer is past the
     * parent's children or no parent record is selected.
     */
    private DBLDSRecord m_currentRec;

    /**
     * Index into m_rows of the row that single-value reads use; single-mode loads reset it to 0.
     */
    private int m_irowPointer;

    // table whose fields are held by m_rows
    private String m_table;

    private final String m_naturalOrdering = "";

    /**
     * List of [table,ifield] <BR>
     * this is are fields used to identify a record in the datasource's table for display
     **/
    private List<FieldPointer> m_idField;

    /**
     * List of [table,ifield] <BR>
     * this is are the fields linking this table with its parent
     **/
    private List<FieldPointer> m_joinField;

    /**
     * Starts NOT_VALIDATED so a child's first read triggers validate; the root never depends on it
     * because validate returns early for the root.
     */
    private int m_validated = NOT_VALIDATED;

    /**
     * Per-table edit flag read by isEditable(SourcePointer); setSubtreeReadonly clears it for a
     * datasource and all its descendants.
     */
    private boolean m_isEditable = true;

    /** should contain one joined DBLayoutDataSource for every table in the current Record which has a parent key */
    private Map<String, DBLayoutDataSource> ownJoinTables;

    /**
     * Table name to datasource for the whole tree; the root creates it and every child shares the
     * same map object, so any node can resolve any joined table by name.
     */
    private Map<String, DBLayoutDataSource> allJoinTables;

    /**
     * Overrides of colid sets; only the root's map is used.
     */
    private final Map<String, Set<String>> m_colidSetMap = new HashMap<String, Set<String>>();

    /**
     * Null for the root; assigned only after the id and join fields are computed in the main
     * constructor.
     */
    private DBLayoutDataSource m_parent;

    /**
     * Cache of field to table as chosen by getTableFor; the same Properties object is shared by
     * the whole tree.
     */
    private Properties m_fieldsMap;

    /**
     * Layout type used to look up the strict flag of its LayoutDescriptor; passed on to joined
     * children by addJoinTable.
     */
    private String m_layoutType = null;

    /**
     * Field instances (field plus record id values) that isNonEditable reports as not editable for
     * this datasource.
     */
    private final Set<FieldInstancePointer> m_nonEditableFields = new HashSet<FieldInstancePointer>();
    
    /**
     * Returns the SQL form registered on the root for the table, or the table name itself when
     * none is set.
     */
    public String getTableSqlform(String table) {
        if (m_parent != null)
            return m_parent.getTableSqlform(table);
        else
            return m_SqlTableForms.getProperty(table, table);
    }

    public void setTableSqlform(String table, String sqlform) {
        if (m_parent != null)
            m_parent.setTableSqlform(table, sqlform);
        else
            m_SqlTableForms.setProperty(table, sqlform);
    }

    public void addIgnoredTable(String sTable) {
        m_ignorableTables.add(sTable);
    }

    /**
     * True when any table added through addIgnoredTable on this instance is among the tables
     * IMBaseFieldManager.staticGetTableNames gives for the argument; the copy keeps retainAll from
     * altering m_ignorableTables.
     */
    public boolean isIgnorable(String sTable) {
        Set<String> contTables = new HashSet<String>();
        contTables.addAll(m_ignorableTables);
        contTables.retainAll(IMBaseFieldManager.staticGetTableNames(sTable));
        return contTables.size() > 0;
    }

    protected DBLayoutDataSource getRoot() {
        if (m_parent == null)
            return this;
        else
            return m_parent.getRoot();
    }

    /**
     * Names of every table joined anywhere in the tree, read from the root's shared map; this is
     * the map's live key set, not a copy.
     */
    public Set<String> getAllTables() {
        if (m_parent != null)
            return m_parent.getAllTables();
        else
            return allJoinTables.keySet();
    }

    /**
     * The entry lives on the root; a non-null entry switches every node to reading from the record
     * tree instead of loaded rows.
     */
    public DBLDSEntry getEntry() {
        if (m_parent != null)
            return m_parent.getEntry();
        else
            return m_dbldsEntry;
    }

    public void setLayoutType(String layType) {
        m_layoutType = layType;
    }

    public String getLayoutType() {
        return m_layoutType;
    }

    public String getMainTable() {
        if (m_parent != null)
            return m_parent.getMainTable();
        else if (m_mainTable != null && m_mainTable.length() > 0)
            return m_mainTable;
        else
            return getTable();
    }

    public void setMainTable(String table) {
        if (m_parent != null)
            m_parent.setMainTable(table);
        else
            m_mainTable = table;
    }

    /**
     * Entry mode starts here: storing the entry on the root and resetting the pointer to 0 selects
     * the root record, and the reset cascades through invalidateChildren so each child selects its
     * first child record.
     */
    public void setEntry(DBLDSEntry dbldsEntry) {
        if (m_parent != null)
            m_parent.setEntry(dbldsEntry);
        else {
            m_dbldsEntry = dbldsEntry;
            setRepeatPointer(0);
        }
    }

    public DBLayoutDataSource(IMSession session, DBLayoutDataSource parent, String sTable, String IDField, String joinField) {
        this(session, parent, sTable, IDField, joinField, null);
    }

    /**
     * Wraps single id and join field names into one-element lists; null stays null so the main
     * constructor applies its defaults.
     */
    public DBLayoutDataSource(IMSession session, DBLayoutDataSource parent, String sTable, String IDField, String joinField,
            String sLayoutType) {
        this(session, parent, sTable, (IDField == null ? null : Arrays.asList(IDField)),
                (joinField == null ? null : Arrays.asList(joinField)), sLayoutType);
    }

    public DBLayoutDataSource(IMSession session, DBLayoutDataSource parent, String sTable, List<String> listIDField,
            List<String> listJoinValues, String sLayoutType) {
        super(session);

        m_table = sTable;

        setLayoutType(sLayoutType);
        
        // Explicit id fields win; otherwise the table's id fields come from IMBaseFieldManager, so
        // every datasource has an id list to identify and deduplicate its rows.
        m_idField = new Vector<FieldPointer>();
        if (listIDField != null) {
            Iterator<String> it = listIDField.iterator();
            while (it.hasNext()) {
                m_idField.add(new FieldPointer(sTable, it.next()));
            }
        } else {
            for (String s : IMBaseFieldManager.staticGetIDField(sTable)) {
                m_idField.add(new FieldPointer(sTable, s));
            }
        }

        boolean bStrict = false;
        try {
            // m_parent is not assigned yet, so getRoot() returns this and the strict flag comes
            // from the layout type passed in; if the lookup raises NullPointerException, bStrict
            // stays false.
            bStrict = LayoutDescriptor.getLD4LayoutType(getRoot().getLayoutType()).m_bStrict;
        } catch (NullPointerException e) {
            // in case root has no layoutType set
        }

        // For the root, the join fields become the id fields themselves, the same list object;
        // children derive them from columns shared with the parent.
        m_joinField = new Vector<FieldPointer>();
        if (parent != null) {
            List<String[]> lCommon = IMBaseFieldManager.getCommonFields(parent.m_table, m_table);
            List<String> lThisIDfield = IMBaseFieldManager.staticGetIDField(m_table);
            List<String> lParentIDField = IMBaseFieldManager.staticGetIDField(parent.m_table);

            Iterator<String[]> iter = lCommon.iterator();
            while (iter.hasNext()) {
                String[] afield = iter.next();
                // In strict mode a shared column joins only if it is part of this table's id or
                // the parent's id; non-strict mode joins on every shared column.
                if (bStrict) {
                    if (!lThisIDfield.contains(afield[1]) && !lParentIDField.contains(afield[0])) {
                        // strict join or join field is someone's id-key: else skip (=not join)
                        continue;
                    }
                }
                m_joinField.add(new FieldPointer(m_table, afield[1]));
            }
        } else
            m_joinField = m_idField;

        m_parent = parent;
        ownJoinTables = new HashMap<String, DBLayoutDataSource>();
        // The root creates the shared table map and registers itself; children reuse the parent's
        // map and are registered by addJoinTable.
        if (parent == null) {
            allJoinTables = new HashMap<String, DBLayoutDataSource>();
            allJoinTables.put(sTable, this);
        } else
            allJoinTables = m_parent.allJoinTables;
        m_fieldsMap = (parent == null ? new Properties() : parent.m_fieldsMap);
        m_rows = new ArrayList<Properties>();
        m_irowPointer = 0;

        // The values passed here are matched against the id fields by loadDataById as one record,
        // so that record is loaded at once.
        if (listJoinValues != null) {
            List<String> nval = new Vector<String>();
            nval.addAll(listJoinValues);
            List<List<String>> nvals = new Vector<List<String>>();
            nvals.add(nval);
            loadDataById(nvals, false);
        }
    }

    protected DBLayoutDataSource(IMSession session) {
        super(session);
    }

    public DBLayoutDataSource(IMSession session, DBLayoutDataSource parent, List<String> slTables, String sIDField,
            String sJoinField) {
        this(session, parent, slTables, sIDField, sJoinField, null);
    }

    public DBLayoutDataSource(IMSession session, DBLayoutDataSource parent, List<String> slTables, String sIDField,
            String sJoinField, String sLayoutType) {
        // The first table becomes this datasource; the rest are joined wherever tryToAdd finds a
        // connection.
        this(session, parent, slTables.get(0), sIDField, sJoinField, sLayoutType);

        // join the remaining tables until no further table can be added
        List<String> slRestTables = new ArrayList<String>();
        int noOfTables = slTables.size();
        // Collected in reverse and scanned from the end, so tables are tried in their given order
        // and removals do not shift the indexes still to visit.
        for (int i = noOfTables - 1; i > 0; i--)
            slRestTables.add(slTables.get(i));

        // Passes repeat until one adds nothing, so a table connected only to a later one still
        // joins. Example: for [A, B, C] with C connected only to B, B joins first, then the search
        // in tryToAdd reaches C through B in the same pass.
        boolean modded = true;
        while (modded && !slRestTables.isEmpty()) {
            modded = false;
            for (int i = slRestTables.size() - 1; i >= 0; i--) {
                if (tryToAdd(slRestTables.get(i), true)) {
                    slRestTables.remove(i);
                    modded = true;
                }
            }
        }

        // Any table left could not be connected to the tree, and construction fails listing those
        // names.
        if (slRestTables.size() > 0) {
            throw new RuntimeException("Failed to join table(s) " + Helper.toString(slRestTables));
        } else {
            return;
        }
    }

    /**
     * Searches breadth-first from this datasource's table through its joined tables for the first
     * table IMBaseFieldManager reports as connected to sTo; with bAddTable, sTo is joined under
     * that table. Returns true also when sTo is already in the tree, false when no joined table
     * connects.
     */
    public boolean tryToAdd(String sTo, boolean bAddTable) {

        // Is the new table already joined?
        if (getAllTables().contains(sTo)) {
            return true;
        }

        // To check if a table can be added (only if a join can be found for it):
        // We always have at least this table.
        Object oJoinField = null;

        LinkedList<String> tablesToCheck = new LinkedList<String>();
        tablesToCheck.add(m_table);

        while (oJoinField == null && tablesToCheck.size() > 0) {

            String aTable = tablesToCheck.poll();
            if (IMBaseFieldManager.isConnected(aTable, sTo)) {
                // connected to table 'aTable'
                if (bAddTable) {
                    // The cast selects the single-id-field overload; a null id field makes the new
                    // datasource use IMBaseFieldManager's id fields for sTo.
                    addJoinTable(aTable, sTo, (String) null);
                }
                return true;
            } else {
                tablesToCheck.addAll(getJoinedTableNames(aTable));
            }
        }

        return false;
    }

    /** this table will hold the field */
    public String getTableFor(String field) {
        // Picks, among joined tables holding the field, the one closest to the root and caches it
        // in the shared map; at equal levels the later table in map iteration wins. Example: a
        // field in FORM at level 0 and BODY at level 1 maps to FORM. With no match nothing is
        // cached and null is returned.
        if (!m_fieldsMap.containsKey(field)) {
            Set<String> sRealTables = IMBaseFieldManager.staticGetTableNames(field);
            if (sRealTables == null) {
                return null;
            }
            int iBestLevel = Integer.MAX_VALUE;
            String sTableWithBestLevel = null;
            for (String sTable : allJoinTables.keySet()) {
                DBLayoutDataSource dlds = allJoinTables.get(sTable);
                int iLevel = dlds.getLevel();
                if (iLevel > iBestLevel) {
                    continue;
                }
                if (sRealTables.contains(sTable)) {
                    iBestLevel = iLevel;
                    sTableWithBestLevel = sTable;
                }
            }
            if (sTableWithBestLevel != null)
                m_fieldsMap.setProperty(field, sTableWithBestLevel);
        }
        return m_fieldsMap.getProperty(field);
    }

    /**
     * Depth in the tree: 0 for the root, one more per parent step.
     */
    private int getLevel() {
        return m_parent == null ? 0 : m_parent.getLevel() + 1;
    }

    /**
     * Loads the root's rows from a list query: the ids of matching records are selected first,
     * then loaded in multi mode through loadDataById.
     */
    public void setRowIDs(ListDescriptor ld, Properties pFilters, List<String> slotSort, boolean bTrustFilter,
            List<String> slotExtraFields) throws IMException {
        boolean bExtraFields = slotExtraFields != null && slotExtraFields.size() > 0;
        Set<List<String>> sotExtraVals = new HashSet<List<String>>();

        TableParams tp;
        // Without a list descriptor, filters and sort come from the arguments, so slotSort must be
        // non-null here; with one, a request naming the stored list builds the params and pFilters
        // are added as extra filters.
        if (ld == null) {
            tp = new TableParams();
            tp.setFilters(pFilters);
            tp.setSort(slotSort.toArray(new String[0]));
        } else {
            IMRequest rq = new IMRequest();
            rq.setProperty("cList_" + ld.getListType(),
                    new StringBuffer().append(ld.getListOwner()).append("/").append(ld.getListName()).toString());
            tp = new TableParams(rq);
            tp.setExtraFilters(pFilters);
        }

        List<String> slColids = new Vector<String>();
        for (FieldPointer fp : m_idField) {
            slColids.add(fp.m_sfieldID);
        }
        if (bExtraFields) {
            slColids.addAll(slotExtraFields);
        }
        // Only the id fields plus any extra fields are selected; the ids are all loadDataById
        // needs.
        tp.setFields(slColids.toArray(new String[0]));
        tp.setPageSize(0);

        TableDescriptor td = new TableDescriptor();
        td.setTableParams(tp);
        DBLDSWrapperSqlResult sqlres = null;
        // The wrapper variant follows the root layout type's strict flag, as the join rules in the
        // constructor do.
        if (LayoutDescriptor.getLD4LayoutType(getRoot().getLayoutType()).m_bStrict)
            sqlres = new DBLDSWrapperStrictSqlResult(td, this);
        else
            sqlres = new DBLDSWrapperNatSqlResult(td, this);
        if (!bTrustFilter)
            sqlres.ignoreGlobalRestriction();

        List<List<String>> llJoinVals = new ArrayList<List<String>>();

        while (sqlres.next()) {

            // With extra fields, only the first row for each distinct combination of their values
            // is kept. Example: extra field X over rows (id 1, X a), (id 2, X a), (id 3, X b)
            // keeps ids 1 and 3.
            if (bExtraFields) {
                List<String> slExtraVals = new Vector<String>();
                for (String colid : slotExtraFields) {
                    slExtraVals.add(sqlres.getValue(colid));
                }
                if (sotExtraVals.contains(slExtraVals)) {
                    continue;
                }
                sotExtraVals.add(slExtraVals);
            }

            List<String> slKeyVals = new Vector<String>();
            for (FieldPointer fp : m_idField) {
                slKeyVals.add(sqlres.getValue(fp.m_sfieldID));
            }
            llJoinVals.add(slKeyVals);
        }

        // Multi mode leaves the repeat pointer where it was, unlike single loads.
        loadDataById(llJoinVals, true);

    }

    /**
     * Loads rows whose join fields match the given values; used by validate to follow the parent.
     */
    private void loadDataByJoin(List<List<String>> llvalJoin, boolean bMulti) {
        loadData(llvalJoin, m_joinField, bMulti);
    }

    private void loadDataById(List<List<String>> llvalsID, boolean bMulti) {
        loadData(llvalsID, m_idField, bMulti);
    }

    /** doubles single quotes so a value can be placed inside an SQL string literal */
    private static String escapeSql(String sVal) {
        return sVal == null ? null : sVal.replace("'", "''");
    }

    /** renders a value as an SQL string literal, leaving type conversion to the database */
    private static String sqlLiteral(String sVal) {
        return sVal == null ? "NULL" : "'" + escapeSql(sVal) + "'";
    }

    /**
     * creates a filter for the query
     *
     * @param lpField
     * @param llval
     * @param ir
     * @return
     */
    private static String recFilter(List<FieldPointer> lpField, List<List<String>> llval, int ir) {
        // Builds the condition for record ir: each field's database column equals its quoted
        // value, joined by AND. Example: fields A, B with values ["1", "x"] give <db name of
        // A>='1' AND <db name of B>='x'. A count mismatch throws; an empty field list gives TRUE.
        StringBuffer sbWhereExpr = new StringBuffer();
        if (ir >= 0 && ir < llval.size()) {
            List<String> lval = llval.get(ir);
            if (lval.size() != lpField.size())
                throw new RuntimeException("There are " + lpField.size() + " ID/join fields but " + lval.size() + " values.");
            if (lval.size() == 0) {
                return "TRUE"; // no restrictions
            }
            sbWhereExpr.append(IMBaseFieldManager.staticGetDbName(lpField.get(0).m_sfieldID) + "="
                    + sqlLiteral(lval.get(0)));
            for (int ix = 1; ix < lval.size(); ix++) {
                sbWhereExpr.append(" AND " + IMBaseFieldManager.staticGetDbName(lpField.get(ix).m_sfieldID) + "="
                        + sqlLiteral(lval.get(ix)));
            }
            return sbWhereExpr.toString();
        } else {
            throw new RuntimeException("Bad Record index: " + ir + " rowIDs contain " + llval.size() + " records.");
        }
    }

    public static String whereClauseSingle(List<FieldPointer> lpField, List<String> lval) {

        List<List<String>> llval = new Vector<List<String>>();
        llval.add(lval);

        return whereClause(lpField, llval);
    }

    /**
     * creates a new where clause for loading the datasource. <BR>
     * result is of the form " where (lpField[0]=lval1[0] AND lpField[1]=lval1[1]) OR (lpField[0]=lval2[0] AND lpField[1]=lval2[1])"
     * 
     * @param lpField
     * @param llval
     * @return
     */
    public static String whereClause(List<FieldPointer> lpField, List<List<String>> llval) {
        StringBuffer sbWhereExpr = new StringBuffer();

        // A null field list gives no where clause, so the query returns all rows; an empty value
        // list gives where FALSE, matching nothing.
        if (lpField == null)
            return "";
        if (llval.size() < 1) {
            return " where FALSE";
        } else {
            // Example: one field and values [["5"], ["7"]] give where (col='5') OR (col='7'), one
            // bracket per record.
            sbWhereExpr.append(" where (" + recFilter(lpField, llval, 0) + ")");

            for (int i = 1; i < llval.size(); i++) {
                sbWhereExpr.append(" OR (" + recFilter(lpField, llval, i) + ")");
            }
        }
        return sbWhereExpr.toString();
    }

    /**
     * Builds the clause from the id fields of the datasource at sPath; an unknown path leaves dlds
     * null and the call throws NullPointerException.
     */
    public String whereClauseByID(String sPath, List<List<String>> llval) {
        DBLayoutDataSource dlds = getJoinDataSource(sPath);
        return whereClause(dlds.m_idField, llval);
    }

    private void loadData(List<List<String>> llval, List<FieldPointer> lpField, boolean bMulti) {
        // Old rows are dropped first; with no values no query runs, and the datasource is marked
        // validated with zero rows before setRepeatPointer, so the nested validate returns at
        // once.
        m_rows.clear();
        if (llval.size() == 0) {
            m_validated = (bMulti ? MULTI_VALIDATED : SINGLE_VALIDATED);
            setRepeatPointer(0);
            return;
        }
        StringBuffer sbQuery = new StringBuffer();

        // The query text takes the table name from m_table and every value through sqlLiteral.
        sbQuery.append("select * from " + m_table);
        sbQuery.append(whereClause(lpField, llval));

        ResultSet rs;
        try (Statement st = IMEnv.getDB().createStatement()) {
            Set<List<String>> sElem = new HashSet<List<String>>();

            rs = st.executeQuery(sbQuery.toString());

            while (rs.next()) {
                Properties p = new Properties();
                int ncols = rs.getMetaData().getColumnCount();
                for (int i = 1; i <= ncols; i++) {
                    // Only non-null columns are stored, keyed by the column name the metadata
                    // reports, so a missing key later reads as null or the default.
                    if (rs.getString(i) != null)
                        p.setProperty(rs.getMetaData().getColumnName(i), rs.getString(i));
                }
                List<String> lVals = new Vector<String>();
                // Rows are deduplicated by their id values whichever field list built the where
                // clause; a repeated id keeps its first row.
                for (FieldPointer fp : m_idField) {
                    lVals.add(IMType.getValueFromRS(rs, IMBaseFieldManager.staticGetDbName(fp.m_sfieldID)));
                }
                if (sElem.contains(lVals)) {
                    continue;
                }
                sElem.add(lVals);
                m_rows.add(p);
            }
            rs.close();
        } catch (java.sql.SQLException e) {
            Helper.DEBUG("DBLayoutDataSource.loadData", "query " + sbQuery.toString() + " caused Exception: "
                    + Helper.throwable2String(e));
        }
        m_validated = (bMulti ? MULTI_VALIDATED : SINGLE_VALIDATED);
        // Only single loads reset the pointer to 0, which also invalidates children; multi loads
        // leave pointer and children as they were.
        if (!bMulti)
            setRepeatPointer(0);
    }

    /**
     * Loads the record by id, then overlays the given values onto its first row, creating an empty
     * row when no record exists; nothing is written to the database here.
     */
    public void setRow(List<String> llvals, Properties p) {
        setRowID(llvals);

        if (m_rows.size() == 0)
            m_rows.add(new Properties());
        Properties p2Fill = m_rows.get(0);

        for (Enumeration<Object> en = p.keys(); en.hasMoreElements();) {
            String sField = (String) en.nextElement();
            String sVal = p.getProperty(sField);
            String sDBID = IMBaseFieldManager.staticGetDbName(sField);
            // A database name containing commas names several columns; the value is split on '_'
            // and paired with them in order until either side runs out. Example: db name A,B and
            // value 1_2 set A=1 and B=2.
            if (sDBID.indexOf(',') == -1) // not compound
                p2Fill.setProperty(sDBID, sVal);
            else { // compound field
                StringTokenizer sfieldIds = new StringTokenizer(sDBID, ",");
                IMStringTokenizer sValues = new IMStringTokenizer(sVal, '_');
                while (sfieldIds.hasMoreTokens() && sValues.hasMoreTokens())
                    p2Fill.setProperty(sfieldIds.nextToken(), sValues.nextToken());
            }
        }
    }

    /**
     * fills datasource with the data inside the datasource database specified by the record defined by $idFieldvals
     * 
     * @param idFieldvals
     * @param bMulti
     */
    public void setRowID(List<String> idFieldvals, boolean bMulti) {
        // Only the root loads by id directly; children load through validate from their parent.
        if (m_parent != null)
            throw new RuntimeException("this method must not be called for embedded instances");
        Helper.DEBUG("DBLayoutDataSource.setRowID", "rowID=" + idFieldvals);
        List<List<String>> llVals = new Vector<List<String>>();
        llVals.add(idFieldvals);
        loadDataById(llVals, bMulti);
    }

    /**
     * Single mode, so the pointer returns to the first row and children are invalidated.
     */
    public void setRowID(List<String> idFieldvals) {
        setRowID(idFieldvals, false);
    }

    /**
     * A child marks itself stale and cascades down, so the next read reloads from the parent's
     * current row.
     */
    protected void invalidate() {
        if (m_parent == null)
            throw new RuntimeException("DBLayoutDataSource of main table should not be in invalidated state.");
        m_validated = NOT_VALIDATED;
        invalidateChildren();
    }

    private void invalidateChildren() {
        for (String sTable : ownJoinTables.keySet()) {
            DBLayoutDataSource ds = ownJoinTables.get(sTable);
            // In entry mode children are repositioned to their first child record instead of
            // reloaded, since data comes from the entry's record tree.
            if (getEntry() != null)
                ds.setRepeatPointer(0);
            else
                ds.invalidate();
        }
    }

    protected void validate(boolean bMulti) {
        // The root and entry mode never load through join values; the root's rows come from
        // setRowID or setRowIDs.
        if (m_parent == null || getEntry() != null)
            return;

        // skip if already validated in the requested mode
        if (m_validated == (bMulti ? MULTI_VALIDATED : SINGLE_VALIDATED))
            return;

        List<List<String>> llval = new Vector<List<String>>();
        // Multi mode builds one tuple per parent row: the first join field starts each tuple and
        // later join fields append by position; nulls are kept so positions stay aligned. Example:
        // parent rows with join values 5 and 7 give [[5], [7]], loading the children of both rows.
        if (bMulti) {
            Vector<String> vlv = new Vector<String>(Arrays.asList(m_parent.getAllValues0(m_joinField.get(0), true)));
            Enumeration<String> en = vlv.elements();
            while (en.hasMoreElements()) {
                List<String> lv = new Vector<String>();
                lv.add(en.nextElement());
                llval.add(lv);
            }
            for (int i = 1; i < m_joinField.size(); i++) {
                vlv = new Vector<String>(Arrays.asList(m_parent.getAllValues0(m_joinField.get(i), true)));
                en = vlv.elements();
                int x = 0;
                while (en.hasMoreElements()) {
                    llval.get(x++).add(en.nextElement());
                }
            }
        } else {
            // Single mode reads each join field from the parent's current row, giving one tuple.
            List<String> lv = new Vector<String>();
            llval.add(lv);
            for (FieldPointer fp : m_joinField) {
                lv.add(m_parent.getValue0(fp, null));
            }
        }
        loadDataByJoin(llval, bMulti);
    }

    public String getParentOf(String sTable) {
        DBLayoutDataSource ds = getJoinDataSource(sTable);
        return ds.m_parent == null ? null : ds.m_parent.getTable();
    }

    /**
     * Walks up from sT through getParentOf; true when sO is sT or any table above it. An unknown
     * name makes getParentOf throw NullPointerException.
     */
    public boolean isAncestor(String sO, String sT) {
        if (sT.equals(sO))
            return true;

        String sP = getParentOf(sT);
        if (sP == null)
            return false;

        return isAncestor(sO, sP);
    }

    /**
     * Resolves a dotted path one name at a time; a single name is this table or any table in the
     * shared map. Returns null for an unknown name, and after logging when a step fails.
     */
    protected DBLayoutDataSource getJoinDataSource(String sPath) {
        int i = sPath.indexOf('.');
        if (i == -1)
            if (m_table.equals(sPath))
                return this;
            else
                return allJoinTables.get(sPath);
        String sTable = sPath.substring(0, i);
        String sSubPath = sPath.substring(i + 1);
        DBLayoutDataSource dlds = null;
        try {
            dlds = getJoinDataSource(sTable).getJoinDataSource(sSubPath);
        } catch (NullPointerException e) {
            Helper.DEBUG("DBLayoutDataSource.loadData", "could not find " + sSubPath + " joined to " + sTable);
        }
        return dlds;
    }

    protected void addJoinTable(String sTable, String sIDField) {
        // The child inherits this datasource's layout type; the shared map rejects a table name
        // already joined anywhere in the tree with RuntimeException.
        DBLayoutDataSource ds = new DBLayoutDataSource(m_is, this, sTable, sIDField, null, getLayoutType());
        ownJoinTables.put(sTable, ds);
        if (allJoinTables.containsKey(sTable)) {
            throw new RuntimeException("Joining a table multiple times is not allowed.");
        }
        allJoinTables.put(sTable, ds);
    }

    /**
     * Same as the single-field overload, with several id fields for the new table.
     */
    protected void addJoinTable(String sTable, List<String> slIDField) {
        DBLayoutDataSource ds = new DBLayoutDataSource(m_is, this, sTable, slIDField, null, getLayoutType());
        ownJoinTables.put(sTable, ds);
        if (allJoinTables.containsKey(sTable)) {
            throw new RuntimeException("Joining a table multiple times is not allowed.");
        }
        allJoinTables.put(sTable, ds);
    }

    public Set<String> getJoinedTableNames() {
        return ownJoinTables.keySet();
    }

    public Set<String> getJoinedTableNames(String sPath) {
        return getJoinDataSource(sPath).getJoinedTableNames();
    }

    /**
     * A NullPointerException, as from an unknown path, is logged and nothing is added.
     */
    public void addJoinTable(String sPath, String sTable, String sIDField) {
        try {
            getJoinDataSource(sPath).addJoinTable(sTable, sIDField);
        } catch (NullPointerException e) {
            Helper.DEBUG("DBLayoutDataSource.addJoinTable", "Tabletoadd:" + sTable + " IDField:" + sIDField);
            Helper.DEBUG("DBLayoutDataSource.addJoinTable", "invalid table name/path: " + sPath + " "
                    + Helper.throwable2String(e));
        }
    }

    public void addJoinTable(String sPath, String sTable, List<String> slIDField) {
        try {
            getJoinDataSource(sPath).addJoinTable(sTable, slIDField);
        } catch (NullPointerException e) {
            Helper.DEBUG("DBLayoutDataSource.addJoinTable", "Tabletoadd:" + sTable + " IDField:" + slIDField);
            Helper.DEBUG("DBLayoutDataSource.addJoinTable", "invalid table name/path: " + sPath + " "
                    + Helper.throwable2String(e));
        }
    }

    public String getTable() {
        return m_table;
    }

    public List<FieldPointer> getIDField() {
        return m_idField;
    }

    public List<FieldPointer> getIDField(String sPath) {
        return getJoinDataSource(sPath).m_idField;
    }

    /**
     * Id values of the current row; null as soon as any id value is missing, for example past the
     * last row.
     */
    public List<String> getIDFieldVals() {
        List<String> lsVals = new Vector<String>();
        for (FieldPointer fp : m_idField) {
            String sVal = getValue0(fp, null);
            if (sVal == null)
                return null;
            lsVals.add(sVal);
        }
        return lsVals;
    }

    /**
     * Returns the field id part of a composed form input name, or the argument unchanged when it
     * does not decompose.
     */
    public static String field2COLID(String sField) {
        String s = sField;
        FieldInstancePointer fp = FieldInstancePointer.decomposeFormInputName(sField);
        if (fp != null)
            s = fp.m_sfieldID;
        return s;
    }

    public static String field2Table(String sField) {
        FieldInstancePointer fp = FieldInstancePointer.decomposeFormInputName(sField);
        if (fp != null)
            return fp.m_source.m_stable;
        return null;
    }

    @Override
    public String getFormInputName(FieldPointer fp) {
        // The input name ties the field to the id values of the record currently selected in its
        // table's datasource.
        return new FieldInstancePointer(fp, getJoinDataSource(fp.m_source.m_stable).getIDFieldVals())
                .composeFormInputName();
    }

    protected int getRepeatCount() {
        // Entry mode counts the parent record's children for this table (the root always 1, 0
        // without a parent record); otherwise the rows loaded for the parent's current row.
        if (getEntry() != null)
            return m_parent == null ? 1 : (m_parent.m_currentRec == null ? 0 : m_parent.m_currentRec.m_children
                    .get(m_table).size());

        validate(false);
        return m_rows.size();
    }

    @Override
    public int getRepeatCount(SourcePointer sp) {
        return getRepeatCount(sp.m_stable);
    }

    public int getRepeatCount(String sPath) {
        // -1 marks an unknown path.
        int ci = -1;
        try {
            ci = getJoinDataSource(sPath).getRepeatCount();
        } catch (NullPointerException e) {
            Helper.DEBUG("DBLayoutDataSource.getRepeatCount", "invalid table name/path: " + sPath);
        }
        return ci;
    }

    protected int getRepeatPointer() {
        return m_irowPointer;
    }

    @Override
    public int getRepeatPointer(SourcePointer sp) {
        return getRepeatPointer(sp.m_stable);
    }

    public int getRepeatPointer(String sPath) {
        int ci = -1;
        try {
            ci = getJoinDataSource(sPath).getRepeatPointer();
        } catch (NullPointerException e) {
            Helper.DEBUG("DBLayoutDataSource.getRepeatPointer", "invalid table name/path: " + sPath);
        }
        return ci;
    }

    protected void setRepeatPointer(int i) {
        // In entry mode the pointer selects the record: the root record for the root, otherwise
        // the i-th child of the parent's current record for this table, or null when i is out of
        // range.
        if (getEntry() != null) {
            if (m_parent == null) {
                if (i != 0)
                    throw new RuntimeException("Setting repeat pointer other than 0 for the root record is senseless.");
                m_currentRec = getEntry().getRootRecord();
            } else {
                m_currentRec = null;
                // Must look for record in parent and get i-th child for table.
                if (m_parent.m_currentRec != null)
                    try {
                        m_currentRec = m_parent.m_currentRec.m_children.get(m_table).get(i);
                    } catch (IndexOutOfBoundsException e) {
                        m_currentRec = null;
                    }
            }
        }

        // Validation must come first: a single load calls setRepeatPointer(0), which would
        // overwrite i. Changing the row then invalidates children, since their rows depend on this
        // row's join values.
        validate(false);
        // there is dependence down the record tree between this and any child DS:
        m_irowPointer = i;
        invalidateChildren();
    }

    @Override
    public void setRepeatPointer(SourcePointer sp, int i) {
        setRepeatPointer(sp.m_stable, i);
    }

    public void setRepeatPointer(String sPath, int i) {
        try {
            getJoinDataSource(sPath).setRepeatPointer(i);
        } catch (NullPointerException e) {
            Helper.DEBUG("DBLayoutDataSource.setRepeatPointer", "invalid table name/path: " + sPath);
        }
    }

    /**
     * Reads the field from the table getTableFor chooses for it, on that table's current row.
     */
    public String getValue(String COLID) {
        return getValue(new FieldPointer(getTableFor(COLID), COLID), null);
    }

    public String getValueDef(FieldPointer fp, String def) {
        return getValue(fp, def);
    }

    protected String getValue0(FieldPointer fp, String def) {
        return getValue0(fp, def, true);
    }

    /**
     * Entry mode reads from the current record; otherwise rows are loaded first unless bValidate
     * is false, and a pointer past the rows gives null rather than the default.
     */
    protected String getValue0(FieldPointer fp, String def, boolean bValidate) {
        if (getEntry() != null) {
            if (m_currentRec == null)
                return null; // views rely on it.
            return m_currentRec.getCurrentValue(fp.m_sfieldID, def);
        }

        if (bValidate)
            validate(false);
        if (m_irowPointer >= m_rows.size())
            return null;

        String sDBID = IMBaseFieldManager.staticGetDbName(fp.m_sfieldID);

        String val = null;
        // Compound values join the columns with '_' in order, with an empty part for each missing
        // column; def only when all are missing. Example: columns A,B with A=1 and B missing give
        // _1_, returned as 1_.
        if (sDBID.indexOf(',') < 0)
            // not a compound field
            val = m_rows.get(m_irowPointer).getProperty(sDBID, def);
        else {
            // compound field
            StringTokenizer sfieldIds = new StringTokenizer(sDBID, ",");
            StringBuffer buf = new StringBuffer();
            boolean bFoundSomething = false;
            while (sfieldIds.hasMoreTokens()) {
                buf.append("_");
                String sFieldVal = m_rows.get(m_irowPointer).getProperty(sfieldIds.nextToken());
                if (sFieldVal != null) {
                    buf.append(sFieldVal);
                    bFoundSomething = true;
                }

            }
            if (!bFoundSomething)
                return def;
            val = buf.substring(1);
        }
        return val;
    }

    /**
     * Returns values of a field in all _loaded_ rows. <BR>
     * note that if $this is embedded, then only those records are loaded which are defined by the parent. <BR>
     * so if the child is e.g. 'BODY' AND it belongs to one 'FORM' only, then not all 'BODY'-records in clinic_tab are loaded,
     * but only that one(s) belonging to the parent 'FORM'
     * 
     * @param fp
     * @param bKeepNulls true for one value per loaded row, null where the row has none
     * @return
     */
    protected String[] getAllValues0(FieldPointer fp, boolean bKeepNulls) {
        // Loads rows for all parent rows, then visits each by moving m_irowPointer and restores
        // it; reads skip validation so a single-mode reload cannot replace the rows mid-loop.
        validate(true);

        List<String> lv = new ArrayList<String>();

        int pointer = m_irowPointer;
        for (m_irowPointer = 0; m_irowPointer < m_rows.size(); m_irowPointer++) {
            String sVal = getValue0(fp, null, false);
            if (sVal != null || bKeepNulls)
                lv.add(sVal);
        }
        m_irowPointer = pointer;

        return lv.toArray(new String[0]);
    }

    @Override
    public String getValue_(FieldPointer fp) {
        // Calculated fields are evaluated at the root through an expression context over the tree;
        // children forward to their parent. Evaluation errors are logged and give null.
        if (IMBaseFieldManager.staticIsCalculated(fp.m_sfieldID)) {
            if (m_parent != null) {
                return m_parent.getValue(fp);
            }
            String sField = fp.m_sfieldID;
            try {
                return new IMExpressionContextDBLDS(this).getActualValue(sField);
            } catch (IMException e) {
                Helper.ERRORLOG("Calculating field " + sField + " failed: " + e.getMessage());
            } catch (SQLException ee) {
                Helper.ERRORLOG("Calculating field " + sField + " failed: " + Helper.toString(ee));
            }
            return null;
        }
        try {
            // Plain fields are read from the current row of their table's datasource; an unknown
            // table is logged and gives null.
            return getJoinDataSource(fp.m_source.m_stable).getValue0(fp, null);
        } catch (NullPointerException e) {
            Helper.DEBUG("DBLayoutDataSource.getValue", Helper.toString(e));
        }
        return null;
    }

    /**
     * Only rows loaded for this tree are returned, with null values left out.
     */
    public String[] getAllValues(FieldPointer fp) {
        return getJoinDataSource(fp.m_source.m_stable).getAllValues0(fp, false);
    }

    public String[] getAllValues(String COLID) {
        return getAllValues(new FieldPointer(getTableFor(COLID), COLID));
    }

    public void addToNonEditableFields(FieldInstancePointer fp) {
        m_nonEditableFields.add(fp);
    }

    /**
     * Matches the field with the id values of its table's current record; a record without
     * complete id values counts as editable.
     */
    public boolean isNonEditable(FieldPointer fp) {
        List<String> slVals = getIDFieldVals(fp.m_source.m_stable);
        if (slVals == null)
            return false;
        return m_nonEditableFields.contains(new FieldInstancePointer(fp, slVals));
    }

    protected void setEditable(boolean b) {
        m_isEditable = b;
    }

    public void setEditable(String sTable, boolean b) {
        try {
            getJoinDataSource(sTable).setEditable(b);
        } catch (NullPointerException e) {
            Helper.DEBUG("DBLayoutDataSource.setEditable", "invalid table name/path: " + sTable);
        }
    }

    /**
     * Clears the edit flag on this datasource and recursively on every child below it.
     */
    protected void setSubtreeReadonly() {
        setEditable(false);
        for (DBLayoutDataSource ds : ownJoinTables.values()) {
            ds.setSubtreeReadonly();
        }
    }

    public void setSubtreeReadonly(String sTable) {
        try {
            getJoinDataSource(sTable).setSubtreeReadonly();
        } catch (NullPointerException e) {
            Helper.DEBUG("DBLayoutDataSource.setEditable", "invalid table name/path: " + sTable);
        }
    }

    protected boolean isEditable0() {
        return m_isEditable;
    }

    /**
     * Calculated fields and field instances marked non-editable are never editable; otherwise the
     * table's flag decides.
     */
    @Override
    public boolean isEditable(FieldPointer fp) {
        // if sField is calculated or nonEditable OR if table m_source.m_stable is not editable, return false.
        return IMBaseFieldManager.staticIsCalculated(fp.m_sfieldID) ? false : isNonEditable(fp) ? false : isEditable(fp.m_source);
    }

    @Override
    public boolean isEditable(SourcePointer sp) {
        // An unknown table path is logged and treated as editable.
        boolean bEditable = true;
        try {
            bEditable = getJoinDataSource(sp.m_stable).isEditable0();
        } catch (NullPointerException e) {
            Helper.DEBUG("DBLayoutDataSource.isEditable", "invalid table name/path: " + sp.m_stable);
        }
        return bEditable;
    }

    /**
     * Checks for a row whose id columns equal lVals in order; lVals needs a value per id field. A
     * failing query is logged and returns false, which applyFormData treats as a missing record.
     */
    public boolean existsRecord(String sTable, List<String> lVals) {
        List<FieldPointer> lfIDfields = getJoinDataSource(sTable).getIDField();

        StringBuffer sbExists = new StringBuffer("select * from ");

        sbExists.append(sTable + " where " + IMBaseFieldManager.staticGetDbName(lfIDfields.get(0).m_sfieldID) + "='"
                + escapeSql(lVals.get(0)) + "'");
        for (int i = 1; i < lfIDfields.size(); i++) {
            sbExists.append(" AND " + IMBaseFieldManager.staticGetDbName(lfIDfields.get(i).m_sfieldID) + "='"
                    + escapeSql(lVals.get(i)) + "'");
        }

        try (Statement stmt = IMEnv.getDB().createStatement()) {
            Helper.DEBUG("DBLayoutDataSource.existsRecord", "existsQuery=" + sbExists);
            return stmt.executeQuery(sbExists.toString()).next();
        } catch (SQLException e) {
            Helper.DEBUG("DBLayoutDataSource.existsRecord", "existsQuery=" + sbExists);
            Helper.DEBUG("DBLayoutDataSource.existsRecord", Helper.throwable2String(e));
        }
        return false;
    }

    /**
     * Returns true once the statement runs, whether or not a row matched, and false after logging
     * an SQLException.
     */
    public boolean deleteRecord(String sTable, List<String> lVals) {

        List<FieldPointer> lfIDfields = getJoinDataSource(sTable).getIDField();

        StringBuffer sbDelete = new StringBuffer("delete from ");

        sbDelete.append(sTable + " where " + IMBaseFieldManager.staticGetDbName(lfIDfields.get(0).m_sfieldID) + "='"
                + escapeSql(lVals.get(0)) + "'");
        for (int i = 1; i < lfIDfields.size(); i++) {
            sbDelete.append(" AND " + IMBaseFieldManager.staticGetDbName(lfIDfields.get(i).m_sfieldID) + "='"
                    + escapeSql(lVals.get(i)) + "'");
        }

        try (Statement stmt = IMEnv.getDB().createStatement()) {
            stmt.executeUpdate(sbDelete.toString());
            return true;
        } catch (SQLException e) {
            Helper.DEBUG("DBLayoutDataSource.deleteRecord", "deleteSql=" + sbDelete);
            Helper.DEBUG("DBLayoutDataSource.deleteRecord", Helper.throwable2String(e));
            return false;
        }
    }

    /**
     * <pre>
     * applies the data in the form to the respective tables.
     * for each field a [table, id, colid] triple are specified, sort the collected data according to table and id.
     * a table id tuple construct the where clause of an update statement.
     * </pre>
     * 
     * @param changes
     *            map of String[] ([table, id, colid]), String[] ([oldValue, newValue])
     * @return true if application of formdata succeeds
     */
    public boolean applyFormData(Map<String[], String[]> changes) {

        // Changes grouped as table, then record key, then colid to canonical new value.
        Map<String, Map<String, Properties>> mFormData = new HashMap<String, Map<String, Properties>>();

        Iterator<String[]> iter = changes.keySet().iterator();

        {
            while (iter.hasNext()) {
                String[] sFieldDescriptor = iter.next();
                String[] sValues = changes.get(sFieldDescriptor);
                
                final int TABLE = 0, RECKEY = 1, COLID = 2;
                final int OLDVAL = 0, NEWVAL = 1;
                
                // Unchanged values are skipped, first by identity, then after canonizing both by
                // the colid's type; both checks require a non-empty old value, so a field whose
                // old value is empty is always written.
                if (sValues[OLDVAL] == sValues[NEWVAL] && !"".equals(sValues[OLDVAL])) {
                    continue;
                }

                IMType type = IMType.getTypeForColid(sFieldDescriptor[COLID]);
                String canoNewVal = type.canonize(sValues[NEWVAL]);
                String canoOldVal = type.canonize(sValues[OLDVAL]);

                if (canoOldVal.equals(canoNewVal) && !"".equals(sValues[OLDVAL])) {
                    continue;
                }

                if (!mFormData.containsKey(sFieldDescriptor[TABLE]))
                    mFormData.put(sFieldDescriptor[TABLE], new HashMap<String, Properties>());
                Map<String, Properties> tableChanges = mFormData.get(sFieldDescriptor[TABLE]);

                if (!tableChanges.containsKey(sFieldDescriptor[RECKEY]))
                    tableChanges.put(sFieldDescriptor[RECKEY], new Properties());
                Properties pChanges = tableChanges.get(sFieldDescriptor[RECKEY]);

                pChanges.setProperty(sFieldDescriptor[COLID], canoNewVal);
            }
        }
        iter = null;

        // get a submap for each table in fd, sorted by id
        for (String sTable : mFormData.keySet()) {

            List<FieldPointer> lfIDfields;

            lfIDfields = getJoinDataSource(sTable).getIDField();

            Map<String, Properties> tableChanges = mFormData.get(sTable);

            for (String sIDVal : tableChanges.keySet()) {

                List<String> lIDVals = new Vector<String>();

                // A multi-field key is decoded into its id values by FieldInstancePointer; a
                // single-field key is used as is. existsRecord on these values then picks insert
                // or update.
                if (lfIDfields.size() > 1) {
                    lIDVals.addAll(FieldInstancePointer.decode(sIDVal));
                } else {
                    lIDVals.add(sIDVal);
                }

                // check whether this is an insert or update
                boolean bUpdate = existsRecord(sTable, lIDVals);

                // create sql statement
                Properties pFields = tableChanges.get(sIDVal);
                StringBuffer sbInsert = null;
                StringBuffer sbUpdate = null;

                String aSQL = "";
                // Insert: the column list holds only the changed columns, empty values of non-char
                // columns are left out, and compound fields are split as in setRow; sbUpdate holds
                // the value list here.
                if (!bUpdate) {
                    // pFields holds all entries, which are non-empty and not unchanged
                    sbInsert = new StringBuffer(pFields.size() * 10);
                    sbUpdate = new StringBuffer(pFields.size() * 15);
                    for (Enumeration<Object> en1 = pFields.keys(); en1.hasMoreElements();) {
                        String sColid = (String) en1.nextElement();

                        boolean isChar = IMBaseFieldManager.staticIsChar(sColid);

                        String sDBID = IMBaseFieldManager.staticGetDbName(sColid);
                        String sVal = pFields.getProperty(sColid);
                        if (!isChar && sVal.length() == 0)
                            continue;
                        if (sDBID.indexOf(",") < 0) {
                            sbInsert.append("," + sDBID);
                            sbUpdate.append("," + sqlLiteral(sVal));
                        } else {
                            // compound field: split db names and values
                            IMStringTokenizer fieldIds = new IMStringTokenizer(sDBID, ',');
                            IMStringTokenizer sValues = new IMStringTokenizer(sVal, '_');
                            while (fieldIds.hasMoreTokens() && sValues.hasMoreTokens()) {
                                sbInsert.append("," + fieldIds.nextToken());
                                sbUpdate.append("," + sqlLiteral(sValues.nextToken()));
                            }
                        }

                    }
                    aSQL = "insert into " + sTable + " (" + sbInsert.substring(1) + ") values (" + sbUpdate.substring(1) + ")";
                    Helper.DEBUG("ApplyFormdata", "update:" + aSQL);
                } else {
                    StringBuffer result = new StringBuffer();
                    for (Enumeration<Object> en1 = pFields.keys(); en1.hasMoreElements();) {
                        String sFieldID = (String) en1.nextElement();

                        boolean isChar = IMBaseFieldManager.staticIsChar(sFieldID);

                        String sDBID = IMBaseFieldManager.staticGetDbName(sFieldID);
                        String sVal = pFields.getProperty(sFieldID);
                        // Update: an emptied non-char column is set to NULL; char columns keep the
                        // empty string.
                        if (!isChar && sVal.length() == 0)
                            sVal = null; // cleared: the column becomes NULL
                        Helper.DEBUG("ApplyFormdata", "dbName:" + sDBID);

                        if (sDBID.indexOf(",") < 0) {
                            result.append(", " + IMBaseFieldManager.staticGetDbName(sFieldID) + "=" + sqlLiteral(sVal));
                        } else {

                            IMStringTokenizer fieldIds = new IMStringTokenizer(sDBID, ',');
                            // Compound fields assign every listed column, with missing parts as
                            // empty strings. Example: columns A,B,C with value 1_2 set A='1',
                            // B='2', C=''.
                            IMStringTokenizer sValues = new IMStringTokenizer(sVal == null ? "" : sVal, '_');
                            while (fieldIds.hasMoreTokens()) {
                                String sV = "";
                                if (sValues.hasMoreTokens()) {
                                    sV = sValues.nextToken();
                                }
                                String sAssignment = ", " + fieldIds.nextToken() + "=" + sqlLiteral(sV);
                                result.append(sAssignment);
                                Helper.DEBUG("ApplyFormdata", "Appended:" + sAssignment);
                            }
                        }

                    }

                    List<List<String>> lval = new Vector<List<String>>();

                    lval.add(lIDVals);
                    // The where clause comes from whereClause over this record's id values alone.
                    aSQL = "update " + sTable + " set" + result.substring(1) + whereClause(lfIDfields, lval);
                    Helper.DEBUG("ApplyFormdata", "update:" + aSQL);
                }
                // Each record gets its own statement; the first failure is logged and returns
                // false, so later records are not written.
                try (Statement stmt = IMEnv.getDB().createStatement()) {
                    stmt.executeUpdate(aSQL);
                } catch (java.sql.SQLException e) {
                    Helper.ERRORLOG("DBLayoutDataSource.applyFormData", "SQLUpdate=" + aSQL);
                    Helper.ERRORLOG("DBLayoutDataSource.applyFormData", Helper.throwable2String(e));
                    return false;
                }
            }
        }
        return true;
    }

    public List<String> getIDFieldVals(String sPath) {
        return getJoinDataSource(sPath).getIDFieldVals();
    }

    /**
     * Renders the subtree as nested table names, each node's children inside its braces.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DBLDS(" + m_table + "){");
        boolean bFirst = true;
        for (DBLayoutDataSource dlds : ownJoinTables.values()) {
            if (bFirst)
                bFirst = false;
            else
                sb.append(", ");
            sb.append(dlds);
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Colid sets are stored on the root so every node shares them; getColidSet falls back to
     * IMBaseFieldManager when the root has none for the colid.
     */
    public void setColidSet(String colid, Set<String> set) {
        if (m_parent == null)
            m_colidSetMap.put(colid, set);
        else
            getRoot().setColidSet(colid, set);
    }

    public Set<String> getColidSet(String colid) {
        if (m_parent != null)
            return getRoot().getColidSet(colid);
        if (m_colidSetMap.containsKey(colid))
            return m_colidSetMap.get(colid);
        return IMBaseFieldManager.getColidSet(colid);
    }
}
