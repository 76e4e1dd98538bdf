package mellevex.tables;

import mellevex.imtables.IMFieldManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Base for a row set that is opened lazily and read forward. Subclasses supply generateResult,
 * nextRow and the field lookups.
 */
public abstract class Result implements mellevex.imtables.FieldValueProvider
{
  public static final String EXP_NONE = "none";
  public static final String EXP_RELEV = mellevex.util.LocalizedMessage.getSimpleMessage("ALT_TEXT_EXPANDED_RELEVANT");  //"Expanded relevant reports mode";
  public static final String EXP_PRIOR = mellevex.util.LocalizedMessage.getSimpleMessage("ALT_TEXT_EXPANDED_ALL_PRIOR");  //"Expanded all prior reports mode";
  /**
   * The keys for the relevant and prior modes are localized messages, so they are the text
   * resolved when the class loads. A mode string not among the three keys gives null from
   * getExpImageName.
   */
  private static Properties EXP_MODE_IMG_NAMES = new Properties();
  static
  {
    EXP_MODE_IMG_NAMES.setProperty(EXP_NONE, "/art/b/expNone");
    EXP_MODE_IMG_NAMES.setProperty(EXP_RELEV, "/art/b/expRelev");
    EXP_MODE_IMG_NAMES.setProperty(EXP_PRIOR, "/art/b/expAll");
  }
  public static String getExpImageName(String expMode)
  {
    return EXP_MODE_IMG_NAMES.getProperty(expMode);
  }

  protected boolean m_hasResult;
  protected TableDescriptor m_descriptor;
  protected FieldManager m_fieldManager;
  protected TableParams m_tableParams;
  protected String[] m_requiredFields;
  protected String m_recordSource;
  protected StringBuffer m_debug;
  protected String m_expMode;

  protected long m_rowNum;

  protected Set<String> m_refreshingFields;

  protected List<String> m_errors;

  public List<String> getErrors() { return Collections.unmodifiableList(m_errors); }

  public Result(TableDescriptor descriptor)
  {
    m_expMode = EXP_NONE;
    // Starts at -1 so the first successful next() makes it 0, the index of the current row.
    m_rowNum = -1;
    m_refreshingFields = new HashSet<String>();
    m_errors = new Vector<String>();
    m_hasResult = false;
    m_descriptor = descriptor;
    m_fieldManager = descriptor.getFieldManager();
    m_tableParams = descriptor.getTableParams();
    m_requiredFields = descriptor.getExtraFields();
    m_recordSource = null;
    m_debug = new StringBuffer(1024);
  }

  public Result(FieldManager fieldManager, TableParams tableParams, String[] requiredFields)
  {
    m_expMode = EXP_NONE;
    m_rowNum = -1;
    m_refreshingFields = new HashSet<String>();
    m_errors = new Vector<String>();
    m_hasResult = false;
    m_fieldManager = fieldManager;
    m_tableParams = tableParams;
    m_requiredFields = requiredFields;
    m_recordSource = null;
    m_debug = new StringBuffer(1024);
  }


  public void setRecordSource(String recordSource) { m_recordSource = recordSource; }
  // The fields the result reads besides the table's (getFields).
  public void setRequiredFields(String[] requiredFields) { m_requiredFields = requiredFields; }
  public String getRecordSource() { return m_recordSource; }

  public TableDescriptor getDescriptor() { return m_descriptor; }
  // Returns true on success. Next should be called until it returns false, then close should be called.
  public final boolean next() 
  {
    // generateResult is tried again on every call until it returns true; after that it is never
    // called again for this object.
    if (! m_hasResult) m_hasResult = generateResult();
    if (! m_hasResult) return false;
    boolean hasNext = nextRow();
    if(hasNext) 
    {
      m_rowNum++;
      return true;
    }
    else
    {
      return false;
    }
  }

  public long getRowNum() { return m_rowNum; }

  // Returns true if resetting was successfull.
  public boolean reset() { return false; }
  // Clean up.
  public void close() { }

  public final String[] findRow(String rowID)
  {
    // The same lazy opening as next(). Null means either the result could not be generated or the
    // subclass has no lookup by ID.
    if (! m_hasResult) m_hasResult = generateResult();
    if (! m_hasResult) return null;
    return findRowByID(rowID);
  }

  // Override this in derived classes if row search by ID is supported.
  protected String[] findRowByID(String rowID) { return null; }

  protected List<List<String>> findRowByID(List<String> rowIDs)
  {
    if(rowIDs != null && rowIDs.size() == 1)
    {
      List riVList =  new Vector<List<String>>();
      String[] singleRiVs = findRowByID(rowIDs.get(0));
      if(singleRiVs == null) return null;
      for(int i=0;i<2;i++)
      {
        if(singleRiVs[i] != null)
        {
          List<String> riV = new Vector<String>();
          riV.add(singleRiVs[i]);
          riVList.add(riV);
        }
        else
        {
          riVList.add(null);
        }
      }
      return riVList;
    }
    return null;
  }  

  // There is always a current row (if next() hasn't returned false yet).
  public final String[] getValues(String _fieldName) { return getFieldValues(_fieldName); }
  public final String getValue(String fieldName) { return getFieldValue(fieldName, null); }
  public final String getValue(String fieldName, String defaultVal) { return getFieldValue(fieldName, defaultVal); }

  public abstract int countAll();
  // initializes the result connection, returns true on success
  public abstract boolean generateResult();
  // Advances to the next row, returns false if there is no next row.
  protected abstract boolean nextRow();
  // Note: the default is returned, if fieldName is not found in the current result set.
  protected abstract String getFieldValue(String fieldName, String defaultVal);
  protected abstract String[] getFieldValues(String _fieldName);
  
  
  
  // Returns the field names that form a key for the current view; subclasses must override it.
  public String[] getIDFields() { throw new RuntimeException("Please override the getIDFields() method in " + this.getClass() + " to enable this operation."); }
   
  /**
   * Returns the row id, i.e. the value of a concatenated id in the current result set
   */
  public String getRowID()
  {
    String[] idFields = getIDFields();
    // An empty ID field array throws here. Each missing value becomes "MISSING", e.g. ID fields
    // {"a","b"} with a = "12" and b absent give "12/MISSING".
    String rval = getFieldValue(idFields[0], "MISSING");
    for (int i=1; i<idFields.length; i++)
    {
      rval += "/" + getFieldValue(idFields[i], "MISSING");
    }
    return rval;
  }

  public FieldManager getFieldManager() { return m_fieldManager; }

  /*
   * Return the array of fields to be used, combining the fields in
   * the input array with the required fields array.
   * NOTE: s is returned as is if there are no extra fields.
   */
  protected String[] getFields(String[] s)
  {
    // Required fields are appended after the given ones, skipping any already present, e.g. s =
    // {"x","y"} and required {"y","z"} give {"x","y","z"}. Repeats within s are kept.
    if (null == m_requiredFields) { return s; }
    Vector v = new Vector();
    if (s != null) { for (int i=0; i<s.length; ++i) { v.add(s[i]); } }
    for (int i=0; i<m_requiredFields.length; ++i)
    {
      if (v.contains(m_requiredFields[i])) { continue; }
      v.add(m_requiredFields[i]);
    }
    return (String[])v.toArray(new String[0]);
  }

  /**
   * Return the field names in the input sort array plus
   * the fields used for sorting in the expanded mode.
   * NOTE: sort is returned as is if there are no fields to add, such
   * as when the mode is not expanded.
   */
  public String[] getSortWithExtras(String[] sort)
  {
    String[] extraSorts = getExtraSorts();
    if (extraSorts == null) { return sort; }

    String[] sort2 = null;
    try
    {
      boolean[] column_needed=new boolean[extraSorts.length]; // extra sort columns not already in sort
      for (int i=0; i<extraSorts.length; ++i) {column_needed[i]=true;}
      if (sort != null)
      {
        for (int i=0; i<sort.length; ++i)
        {
          for (int j=0; j<extraSorts.length; ++j)
          {
            // Sort entries carry a two-character direction prefix, so names are matched after it.
            // "d_name" in sort therefore suppresses an extra "a_name".
            if (extraSorts[j].substring(2).equals(sort[i].substring(2)))
            {
              column_needed[j]=false;
            }
          }
        }
      }
      int column_extra_needed=0;
      for(int u=0;u<extraSorts.length;u++)
      {
        if (column_needed[u] == true)
        {
          column_extra_needed++;
        }
      }
      if (column_extra_needed == 0)
      {
        return sort;
      }
      sort2 = new String[(sort == null ? 0 : sort.length) + column_extra_needed];
      int index = 0;
      if (sort != null)
      {
        for (int i=0; i<sort.length; ++i)
        {
          sort2[index++] = sort[i];
        }
      }
      for (int i=0; i<extraSorts.length; ++i)
      {
        if (column_needed[i] != true) continue; // If we don't need it, skip it
        sort2[index++] = extraSorts[i];
      }
    }
    catch (Throwable t)
    {
      // Any exception, such as an entry shorter than two characters, leaves the sort exactly as
      // given.
      sort2 = sort;
    }
    return sort2;
  }

  /**
   * Compares this result to the input values, field by field along the
   * sort order, returning the first non-zero comparison, or zero if
   * all sort fields match.
   * NOTE: an IMFieldManager is required.
   */
  public int compare(Properties values)
  {
    // Throws when the field manager is not an IMFieldManager.
    if (! (m_fieldManager instanceof IMFieldManager)) throw new RuntimeException("The compare method requires az IMFieldManager.");
    String[] sort = getSortWithExtras(m_tableParams.getSort());
    if (sort == null) { return 0; }
    for (int i=0; i < sort.length; i++)
    {
      // Only a leading 'a' means ascending. Any other prefix is treated as descending.
      boolean up = sort[i].startsWith("a");
      String field = sort[i].substring(2); // The field name w/o 'a_'/'d_'
      String low = values.getProperty(field);
      // Every sort field, including the extra ones, must be present in values under its bare name,
      // as getSortingValues produces them.
      if (low == null)
      {
        throw new RuntimeException("Invalid call for compare.");
      }
      int rc = low.compareTo(getFieldValue(field, ""));
      if (rc != 0)
      {
        // With the sign flip a positive result means the current row comes after the given values
        // in sort order, in both directions.
        return (up ? -1 : 1)*rc;
      }
    }
    // If we got here, all Properties matched.
    return 0;
  }

  /**
   * Returns the IDs of the rows surrounding these values.
   * The base class implementation of this method only returns null.
   */
  public String[] getNeighbourRowsByValues(Properties values) throws Throwable
  {
    return null;
  }

  // Extra sort fields used by getSortWithExtras(); null here.
  public String[] getExtraSorts() { return null; }
  /**
   * Return the values for the sorting fields, in a Properties.
   */
  public Properties getSortingValues() { return getValues(getSortWithExtras(m_tableParams.getSort())); }
  /**
   * Return the values for the input fields, in a Properties.
   */
  public Properties getValues(String[] fields)
  {
    Properties p = new Properties();
    if (fields == null) { return p; }
    for (int i=0; i < fields.length; i++)
    {
      // The key is the name without its prefix. A field missing from the current row is stored as
      // "".
      String field = fields[i].substring(2); // The field name w/o 'a_'/'d_'
      p.setProperty(field, getFieldValue(field, ""));
    }
    return p;
  }

  protected void DEBUG(String s) { m_debug.append(s + "\n"); }
  public String getDebug()
  {
    // Reading drains the buffer, so each message is returned once.
    String rval = m_debug.toString();
    m_debug.setLength(0);
    return rval;
  }

  /**
   * Sets the field names that are currently being refreshed.
   */
  public void setRefreshingFields(String[] fieldNames)
  {
    // Replaces, not extends, the previous set.
    m_refreshingFields.clear();
    m_refreshingFields.addAll(Arrays.asList(fieldNames));
  }
  public boolean isRefreshing(String fieldName) { return m_refreshingFields.contains(fieldName); }
}
