package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.expression.IMExpressionContextCDS;
import mellevex.expression.IMExpressionEvaluator;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.util.Helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * ContainerDataSource is a model object for the set of the values needed by the layout.
 ** It connects a number of general database layout datasource objects
 ** and provides access to query and maintain the values obtained from them.
 * The following play an essential role in its operation:
 * <ul>
 * <li> ContainerDataSource has three operating modes:
 *      <ul><li> the normal mode, in which each query is passed to the appropriate child data source. Used when getting the layout.
 *          <li> the registering mode, where the data sought by the layout are cached and the aggregates are counted. It should be called once the data sources
 *               have been registered and allows the table join structure and the number of the (joined) table rows to be additionally optimized<br>
 *                <i>getHtml() must be executed once in the registering mode, called by the constructor</i>
 *          <li> the cache mode, in which each query is assisted by the cache. Used when generating the layout.
 *      </ul>
 *  <li> repeat index stores the given position of the cursor.
 *       The index can be set&get through setRepeatPointer() and getRepeatPointer().
 *       It can be used for both the root table and the joined tables (through the primary key).
 *  <li> cache memorizes the aggregates and the field values. Aggregates are stored with strict <code>FieldPointer</code>, i.e.: the calculation of the
 *      aggregate does not overwrite the fieldPointers allowing the full specification (no default positions). <code>ValueWrapper</code> value wrappers are stored.
 *  <li> <i>ID Fields</i> are needed by the <i>DataSourceTables</i> of the model.
 *      If they are not accessible, <code>ContainerDataSource</code> queries them.
 *  <li> In the model, the DataSourceTable cannot be changed, it is only possible to add a new one (and its context).
 * </ul>
 * */
public class ContainerDataSource extends LayoutDataSource {

    /** The root of the tree, occasionally used for querying */
    private final LayoutRoot				m_root;		// m_root is never null.
    /** The DSTs, the model of the table structure */
    private final Map<SourcePointer, DataSourceTable>	m_DSTMap		= new HashMap<SourcePointer, DataSourceTable>();
    /** The cache for individual fields */
    private final Map<FieldInstancePointer, ValueWrapper>		m_valueCache = new HashMap<FieldInstancePointer, ValueWrapper>();
    /** The cache for the row ID's of the individual rows */
    private final Map<DSTContext, List<List<String>>>			m_rowIDsMap	 = new HashMap<DSTContext, List<List<String>>>();
    /** The registered cursor position of the table rows */
    private final Map<SourcePointer, Integer>			m_repeatPointerMap = new HashMap<SourcePointer, Integer>();
    /** The cache for the ID fields */
    private final Map<SourcePointer, List<FieldPointer>>				m_idFieldMap	   = new HashMap<SourcePointer, List<FieldPointer>>();
    /** The registered datasources ("children") */
    private final Map<String, DBLayoutDataSource>	m_children		   = new HashMap<String, DBLayoutDataSource>();
    /** Memorizes the contexts for each DST */
    private final Map<SourcePointer, DSTContext>		m_contextMap	   = new HashMap<SourcePointer, DSTContext>();

    /** The registered (occurring in the layout) aggregates, the key is the <i>strict</i> FieldPointer */
    private final Map<StrictFieldPointer, AggregateHandler>						m_callerAggregateMap	= new HashMap<StrictFieldPointer, AggregateHandler>();
    /** The registered macro ID to aggregates map */
    private final Map<String, Set<AggregateHandler>>			m_referencedAggregateMap = new HashMap<String, Set<AggregateHandler>>();
    /** Memorizes the joined table names for each table */
    private final Map<SourcePointer, Set<String>>					m_joinTableNamesMap = new HashMap<SourcePointer, Set<String>>();
    /** Operating mode information, cached. see below.
     * @see static variable definitions
     */
    int i_operatingMode = 0;

    /** The ordinary mode, in which every cacheSetting is ignored */
    public static final int OM_NORMAL            = 0;
    /** The <code>getHtml</code> acting mode
     * <ul>
     *    <li> the values are stored at a registered row
     *    <li> MACROs are counted
     * </ul>
     * This operation mode must be run initially.
     */
    public static final int OM_CACHING          = 1;
    /** The operating mode using cache information
     * <ul>
     *    <li> the values are output from the cache
     *    <li> the aggregates are output from the previously added information
     *    <li> <code>ID Fields</code> are asked from <code>m_idFieldMap</code>
     * </ul>
     */
    public static final int OM_CACHED           = 2;


    // Constructions ////////////////////////////////////////////////

    /**
     * Standard Constructor for HTML_FORM root tables, which run a getHtml()
     * 
     * @param session the customer Session
     * @param root_ is the root element for the layout
     * */
    public ContainerDataSource(IMSession session, LayoutRoot root_) {
        // m_root is set before the early return below, so getRoot() works even when no aggregates
        // exist.
        super(session);
        m_root = root_;
        Set containedAggregates_ = root_.getContainedAggregates();
        // With no aggregates the registering pass is skipped and the mode stays OM_NORMAL, so
        // every query goes straight to the child data sources and nothing is cached.
        if (containedAggregates_.size()==0) return; // we have no aggregates
        /* Initialize aggregates */
        for (Iterator it_ = containedAggregates_.iterator(); it_.hasNext(); ) {
            // iterate over the aggregates
            StrictFieldPointer ptr_ = (StrictFieldPointer)it_.next();
            // calculate the caller -> aggregate value access
            AggregateHandler ah_ = new AggregateHandler(ptr_);
            // Keyed by the strict pointer because getValue_ looks aggregates up with new
            // StrictFieldPointer(arg_).
            m_callerAggregateMap.put(ptr_, ah_);
            // calculate the macro ID -> aggregates access list
            if (!m_referencedAggregateMap.containsKey(ah_.m_sAggregatedID))
                m_referencedAggregateMap.put(ah_.m_sAggregatedID, new HashSet<AggregateHandler>());
            // Several aggregates can refer to the same macro ID, so each ID maps to a set and
            // every member is fed when that macro or field is read.
            m_referencedAggregateMap.get(ah_.m_sAggregatedID).add(ah_);
        }
    }

    /** Runs the registering pass, once the data sources are added: at the first query for the layout's rows or values. */
    private void cache() {
        if ((i_operatingMode!=OM_NORMAL) || m_callerAggregateMap.isEmpty()) return;
        // calculate!
        i_operatingMode = OM_CACHING;
        // register 0 instance of each data source (and the tables joined to it), as addDataSource does
        for (String id_ : m_children.keySet())
            setRepeatPointer(new SourcePointer(id_, m_children.get(id_).getTable()), 0);
        // the output is not needed, only the fieldPointers
        m_root.getHtml("", LayoutPart.VIEWING, this);
        // reset everything
        for (Iterator it_ = m_callerAggregateMap.values().iterator(); it_.hasNext(); ) // iterator for resetting aggregates
            ((AggregateHandler)it_.next()).reset();
        // The handlers are reset after the registering getHtml() pass. From here on,
        // getFormInputName and isEditable throw, and any value, ID field, join set or row ID not
        // gathered during that pass raises an exception instead of querying a child.
        i_operatingMode = OM_CACHED;

    }
    
    /** to use linked DSN IDs.
     * If necessary, a DBLayoutDataSource instantiation must precede.
     * @param fields_ the list of <code>FieldPointer</code>s, through which the joined table must be accessed.
     * */
    public void addDataSource(String id_, DBLayoutDataSource jds_, Set<FieldPointer> fields_) {
        // Data source IDs are unique; registering the same ID twice throws.
        if (m_children.containsKey(id_))
            throw new RuntimeException("Trying to add dataSource with an already existing ID: "+id_);
        // build new SourcePointer
        SourcePointer sp_ = new SourcePointer(id_, jds_.getTable());
        // build DST
        DataSourceTable dst_ = new DataSourceTable(sp_);
        m_DSTMap.put(sp_, dst_);
        // code related to the dependants
        for (Iterator it_ = fields_.iterator();it_.hasNext();) {
            // Every dependency field must point to a data source that is already registered, so
            // addDataSource calls must come base first.
            FieldPointer fp_ = (FieldPointer) it_.next();
            SourcePointer msp_ = fp_.m_source;
            if (!m_DSTMap.containsKey(msp_))
                throw new RuntimeException("Unresolved dependency: "+sp_+" depends on unregistered datasource "+msp_);
            // save base
            DataSourceTable base_ = m_DSTMap.get(msp_);
            // The link is kept in both directions: the new table lists its bases and each base
            // lists the new table as a dependant.
            dst_.m_bases.add(base_);
            // save dependency
            base_.m_dependants.add(dst_);
        }
        // Joined tables of the new data source are registered under the same DsnID, with the new
        // table as their base.
        registerChildren(jds_, sp_);
        // save the dataSource
        m_children.put(id_, jds_);
        // do not increment operatingMode, the cache is still not filled
        // register 0 instance
        setRepeatPointer(sp_, 0);
        // memorize the context
        m_contextMap.remove(sp_); // clear the one with altered repeat index
        // getCurrentContext returns a stored context when one exists, so the remove above forces a
        // new DSTContext built after the pointer was set to 0.
        m_contextMap.put(sp_, getCurrentContext(sp_));
    }

    /** completely recursive method, builds an entire table tree below and registers its members
     * in the DST map as dependants of their parent table.
     * The tables belonging to an entry are mapped keeping the
     * same <i>DsnID</i> increasing depth
     * @param jds_ the table to be processed
     * @param sp_ the caller (parent table) SourcePointer to the table
     * */
    private void registerChildren(DBLayoutDataSource jds_, SourcePointer sp_) {
        // Each joined table gets a SourcePointer with the parent's DsnID. The recursion ends only
        // if the join structure has no cycles.
        Set /*<String>*/ chld_ = jds_.getJoinedTableNames(sp_.m_stable);
        DataSourceTable dst_ = m_DSTMap.get(sp_);
        for (Iterator it_=chld_.iterator(); it_.hasNext(); ) {
            // build SP
            String nt_ = (String)it_.next();
            SourcePointer nsp_ = new SourcePointer(sp_.m_sDsnID, nt_);
            // build DST
            DataSourceTable ndst_ = new DataSourceTable(nsp_);
            m_DSTMap.put(nsp_, ndst_);
            dst_.m_dependants.add(ndst_);
            ndst_.m_bases.add(dst_);
            // recurse
            registerChildren(jds_, nsp_);
        }
    }

    /** to unlink a dataSource */
    public void removeDataSource(String id_) {
        if (!m_children.containsKey(id_))
            throw new RuntimeException("Trying to remove a non-existing dataSource: "+id_);
        m_children.remove(id_); // the rest is not removed
    }

    // interface
    public DBLayoutDataSource getDataSource(String id_) { return m_children.get(id_); }
    public int getOperatingMode() { return i_operatingMode; }

    /**
     * Aggregate pointers may carry a null DsnID; plain field pointers must name one.
     */
    private void checkField(FieldPointer arg_) {
        if ((arg_.m_sAggregateFunction==null) && (arg_.m_source.m_sDsnID==null))
            throw new RuntimeException("ContainerDataSource called with FieldPointer containing null DsnID: "+arg_);
    }

    private void checkSource(SourcePointer arg_) {
        if (arg_.m_sDsnID==null)
            throw new RuntimeException("ContainerDataSource called with SourcePointer containing null DsnID.");
    }

    /** returns the space specified by sp (the cursors' states of the necessary tables)
     * @return the currently set context DSTContext
     * */
    private DSTContext getCurrentContext(SourcePointer sp_) {
        // Only contexts stored by addDataSource are reused; for any other table a new DSTContext
        // is built on each call.
        if (m_contextMap.containsKey(sp_)) {
            return m_contextMap.get(sp_);
        } else {
            return new DSTContext(m_DSTMap.get(sp_), this);
        }
    }

    /** Extraction of the <code>ID Fields</code> from the tables */
    public List<String> getIDFieldVal(SourcePointer sp_) {
        return getValues(getIDFields(sp_));
    }

    /** returns the <code>ID Fields</code> of a table.
     * The method either calls the registered datasource's <code>getIDField</code> or reads the result from the cache.
     * <i>also updates cache.</i>
     * @param sp_ table to be evaluated
     * @return <a id="ID Field">ID Field</a>.
     */
    private List<FieldPointer> getIDFields(SourcePointer sp_) {
        // In OM_CACHED no child may be queried, so an ID field list not gathered earlier is an
        // error.
        if (!m_idFieldMap.containsKey(sp_)) {
            if (i_operatingMode==OM_CACHED) throw new RuntimeException("ID Field of table "+sp_+" missing from cache.");
            List fps_ = m_children.get(sp_.m_sDsnID).getIDField(sp_.m_stable);
            List ret_ = new Vector();
            for (Iterator it_ = fps_.iterator();it_.hasNext();) {
                FieldPointer fp_ = (FieldPointer)it_.next();
                // Each ID field is rebuilt with sp_ as its source, so the cached pointers carry
                // both DsnID and table rather than the child's own source.
                ret_.add(new FieldPointer(sp_, fp_.m_sfieldID));
            }
            m_idFieldMap.put(sp_, ret_);
        }
        return m_idFieldMap.get(sp_);
    }

    //////////////////////////// REQUESTING ROUTINES //////////////////////////////////////////////////////////

    /* The FormInputName is requested from its appropriate DataSource */
    public String getFormInputName(FieldPointer arg_) {
        // Only allowed in OM_NORMAL; caching and cached modes throw.
        if (i_operatingMode>OM_NORMAL) throw new RuntimeException("Invalid call in cached mode.");
        checkField(arg_);
        return m_children.get(arg_.m_source.m_sDsnID).getFormInputName(arg_);
    }

    public int getRepeatCount(SourcePointer arg_) {
        cache();
        checkSource(arg_);
        if (i_operatingMode==OM_CACHED) { // xxx table collapse!
            // In cached mode the count is the size of the row-ID list recorded for the current
            // context during the registering pass; the child is not asked.
            return m_rowIDsMap.get(getCurrentContext(arg_)).size();
        } else {
            // The child receives a SourcePointer holding only the table name.
            return m_children.get(arg_.m_sDsnID).getRepeatCount(new SourcePointer(arg_.m_stable));
        }
    }

    public int getRepeatPointer(SourcePointer arg_) {
        checkSource(arg_);
        if (i_operatingMode==OM_CACHED) { // xxx table collapse!
            // The pointer must have been stored at least once, by addDataSource or during the
            // registering pass.
            return m_repeatPointerMap.get(arg_).intValue();
        } else {
            return m_children.get(arg_.m_sDsnID).getRepeatPointer(new SourcePointer(arg_.m_stable));
        }
    }

    public void setRepeatPointer(SourcePointer arg_, int index_) {
        setRepeatPointer(arg_, index_, false);
    }

    private Set<String> getJoinedTableNames(SourcePointer sp_) {
        Set stn_ = null;
        if (m_joinTableNamesMap.containsKey(sp_)) stn_ = m_joinTableNamesMap.get(sp_);
        else { // open retrieval from datasource
            // Join sets are memorized on first use; in OM_CACHED only memorized sets can be
            // returned.
            if (i_operatingMode==OM_CACHED) throw new RuntimeException("Uncached referencedTableSet.");
             stn_ = m_children.get(sp_.m_sDsnID).getJoinedTableNames(sp_.m_stable);
            m_joinTableNamesMap.put(sp_, stn_);
        }
        return stn_;
    }

    /** polls the table's rowIDs and returns a List of rowIDs for the crossproduct of rows */
    private List<List<String>> getAllRowIDs(SourcePointer sp_) {
        List li_ = new Vector();
        DBLayoutDataSource jds_ = m_children.get(sp_.m_sDsnID);
        // The child's cursor is walked over every row to read its ID values and then restored, so
        // the caller's position is unchanged. Three rows give a list of three ID-value lists.
        SourcePointer tsp_ = new SourcePointer(sp_.m_stable); // the child gets the table name only
        int savedRepeatPointer_ = jds_.getRepeatPointer(tsp_);
        for (int i_=0; i_<jds_.getRepeatCount(tsp_); i_++) {
            jds_.setRepeatPointer(tsp_, i_);
            li_.add(jds_.getValues(getIDFields(sp_)));
        }
        m_children.get(sp_.m_sDsnID).setRepeatPointer(tsp_, savedRepeatPointer_);
        return li_;
    }

    /**
     * Sets the repeat pointer of the table; outside the normal mode the pointer is cached
     * and the pointers of all joined tables are reset to 0.
     * */
    private void setRepeatPointer(SourcePointer sp_, int index_, boolean locked_) {
        checkSource(sp_);

        // Propagated (locked) calls never move the child's cursor, and in OM_CACHED the child is
        // not touched at all.
        if ((i_operatingMode!=OM_CACHED) && !locked_) { // xxx table collapse!
            m_children.get(sp_.m_sDsnID).setRepeatPointer(new SourcePointer(sp_.m_stable), index_); // xxx table collapse!
        }

        //////////////// Caching-specific code /////////
        if (i_operatingMode==OM_CACHING) {
            // Row IDs are read once per context during the registering pass; later calls with the
            // same context reuse them.
            DSTContext cntx_ = getCurrentContext(sp_);
            if (!m_rowIDsMap.containsKey(cntx_)) {
                m_rowIDsMap.put(cntx_, getAllRowIDs(sp_));
            }
        }

        if (i_operatingMode!=OM_NORMAL) {
            // Outside normal mode the pointer is stored, and every joined table below is set to 0
            // in the cache.
            m_repeatPointerMap.put(sp_, new Integer(index_)); // cache the new pointer in any cases when cached!
            ///////////// Propagate pointer down: //////////
            Set /*<String>*/ chld_ = getJoinedTableNames(sp_);
            for (Iterator it_=chld_.iterator(); it_.hasNext(); ) {
                 // propagate pointer down
                SourcePointer nsp_ = new SourcePointer(sp_.m_sDsnID, (String)it_.next());
                // locked is true, so child cursors stay where they are and aggregates are not
                // notified once per joined table.
                setRepeatPointer(nsp_, 0, true);
            }
            // if we are at root...
            if (!locked_) {
                // inform aggregates
                for (Iterator it_ = m_callerAggregateMap.values().iterator(); it_.hasNext(); ) // iterator for resetting aggregates
                    ((AggregateHandler)it_.next()).pointerAltered();
            }
        }
    }

    /* getRoot method, used by LayoutRoot.getHtml() */
    public LayoutRoot getRoot() { return m_root; }

    ///////////////////////////// macroCaller /////////////////////////////////////////

    public String getExprValue(LayoutPart lp_, String exprid_) {
        cache();
        IMExpressionEvaluator iee_ = new IMExpressionEvaluator();
        IMExpressionContextCDS ieccds_ = new IMExpressionContextCDS(this, lp_);
        String ret_;
        try {
        	ret_ = iee_.getExpressionValue(exprid_, ieccds_).getValue();
        }
        catch (IMException e) {
        	// An expression error is shown as text in the output and skips the aggregate
        	// notification.
        	return " --- " + "(<i>" + e + "</i>)";
        }
        catch (Throwable t) { throw new RuntimeException("in " + lp_.getParent().getID() + "/" + lp_.getID() + ": " + Helper.toString(t)); }
        /* evaluated macro dependencies into m_referencedAggregateMap based on the container's ID, Check whether the macro has an aggregate. */
        if ((ret_!=null) && m_referencedAggregateMap.containsKey(lp_.getID())) {
            for (Iterator it_ =  m_referencedAggregateMap.get(lp_.getID()).iterator(); it_.hasNext(); ) {
                AggregateHandler agh_ = (AggregateHandler)it_.next();
                agh_.macroAccessed(ret_);
            }
        }
        if (ret_ == null) ret_ = "";
        return ret_;
    }

    ///////////////////////////// fieldCaller /////////////////////////////////////////

    /**
     * The datasource is asked or the cache referenced
     * 
     * <i>if aggregate, the reference is being made to the aggregateMap</i>
     */
    public String getValue_(FieldPointer arg_) {
        cache();
        checkField(arg_);
        // get aggregate if aggregate
        if (arg_.m_sAggregateFunction!=null) {
            // Only aggregates registered in the constructor are found here.
            return m_callerAggregateMap.get(new StrictFieldPointer(arg_)).getValue();
        }
        // if the table has no rows, there is no value
        if (getRepeatCount(arg_.m_source)<1)
            return null;
        // now we know we are working on real tables
        ValueWrapper vw_ = null;
        FieldInstancePointer fip_ = null;
        // Only the caching and cached modes build a cache key; in normal mode fip_ stays null.
        if ((i_operatingMode==OM_CACHED) || (i_operatingMode==OM_CACHING)) {
            List rowid_ = null;
            if (i_operatingMode==OM_CACHED) {
                DSTContext cntx_ = getCurrentContext(arg_.m_source);
                if(!m_rowIDsMap.containsKey(cntx_)) throw new RuntimeException("RowID could not be determined.");
                // The row ID is the entry at the cached repeat pointer within the row-ID list of
                // the current context.
                rowid_ = m_rowIDsMap.get(cntx_).get(getRepeatPointer(arg_.m_source));
            } else { // xxx table collapse
                // During the registering pass the ID values are read live from the child.
                rowid_ = m_children.get(arg_.m_source.m_sDsnID).getIDFieldVals(arg_.m_source.m_stable);
            }
            if (rowid_==null) {
            	Helper.DEBUG("ContainerDataSource.", "field=" + arg_);
            	return null;
            }
            List idfields_ = getIDFields(arg_.m_source);
            // ID fields are answered from the row ID itself, with no query and no cache entry.
            // With ID fields [a, b] and row ID ["7", "3"], asking for b gives "3".
            if (idfields_.contains(arg_))
                return (String)rowid_.get(idfields_.indexOf(arg_));
            // The key combines field and row ID, so the same field in different rows is cached
            // separately.
            fip_ = new FieldInstancePointer(arg_, rowid_);
            if (m_valueCache.containsKey(fip_)) {
                        vw_ = m_valueCache.get(fip_);
                        if (vw_==null)
                                throw new RuntimeException("field=" + fip_);
            }
            else if (i_operatingMode==OM_CACHED) throw new RuntimeException("Field missing from cache: "+fip_);
        }
        // Normal mode always queries the child; the value is cached only during the registering
        // pass.
        if (vw_==null) {
            // if not cached, query it - database errors are shown here
            vw_ = new ValueWrapper(m_children.get(arg_.m_source.m_sDsnID).getValue(arg_));
            if (i_operatingMode==OM_CACHING) m_valueCache.put(fip_, vw_);
        }
        // Fields inside a macro container feed aggregates only during the registering pass; in
        // cached mode the aggregates answer from what was gathered then.
        if ((i_operatingMode==OM_CACHING) && (arg_.m_container!=null) && (m_referencedAggregateMap.containsKey(arg_.m_container.getID()))) {
            // lets see if we have an aggregate that refers to the macro being called
            for (Iterator it_ =  m_referencedAggregateMap.get(arg_.m_container.getID()).iterator(); it_.hasNext(); ) {
                AggregateHandler agh_ = (AggregateHandler)it_.next();
                agh_.macroAccessed(vw_.m_sValue);
            }
        }
        return vw_.m_sValue;
    }

    /**
     * Only allowed in OM_NORMAL.
     */
    public boolean isEditable(FieldPointer arg_) {
    	if (i_operatingMode>OM_NORMAL) throw new RuntimeException("Invalid call in cached mode.");
        checkField(arg_);
        return m_children.get(arg_.m_source.m_sDsnID).isEditable(arg_);
    }

    /**
     * Only allowed in OM_NORMAL.
     */
    public boolean isEditable(SourcePointer arg_) {
    	if (i_operatingMode>OM_NORMAL) throw new RuntimeException("Invalid call in cached mode.");
        return m_children.get(arg_.m_sDsnID).isEditable(arg_);
    }

}
