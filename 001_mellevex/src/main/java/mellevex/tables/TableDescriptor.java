/*
 * Holds what a table view is built from: the Result, FieldManager and TableParams, flags that turn
 * sorting, filtering, paging and refresh on or off, extra columns keyed by label, a highlighted
 * row and top cells. The getters for sort, page, page size, filters and refresh read TableParams
 * only when their flag is set and otherwise return null or -1, so TableParams must be set before
 * they are called with the flag on. Result's descriptor constructor copies the field manager,
 * table params and extra fields from here, so these should be set before such a Result is built.
 */
package mellevex.tables;

import mellevex.util.HoverTable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
* TableDescriptor holds a Result and information on how the Result should
* be displayed. This includes fields, labels, sorting options, filters, etc.
*/
public class TableDescriptor
{
  Result m_result;
  FieldManager m_fieldManager;
  TableParams m_tableParams;
  TableProperties m_tableProperties;
  boolean m_sortable;
  boolean m_filterable;
  private boolean m_updatable;
  boolean m_pageing;
  boolean m_refresh;
  Hashtable<String, Column> m_extraColumns;
  String m_tablePackage;
  String m_indexPage;
  String m_highRowID;
  String m_highRowValue;
  int m_sortDepth;
  TopCell[] m_topCells;
  boolean m_isUpdating = false;
  Column m_extFirstCol = null;
  HoverTable m_hoverTable = null;
  String m_messageID;

  public TableDescriptor()
  {
    // sortable, filterable and paged, without refresh
    this(null, true, true, true, false);
  }

  public void setHoverHelp(HoverTable hoverTable, String messageID){
    m_hoverTable = hoverTable;
    m_messageID = messageID;
  }

  public Column getExtFirstCol() {
    return m_extFirstCol;
  }

  public void setExtFirstCol(Column aExtFirstCol) {
    m_extFirstCol = aExtFirstCol;
  }

  public TableDescriptor(String indexPage)
  {
    // sortable, filterable and paged, without refresh
    this(indexPage, true, true, true, false);
  }

  /**
   * Updatable always starts true whatever the arguments, and every other reference starts null, so
   * the setters must supply the result, field manager and table params.
   */
  public TableDescriptor(String indexPage, boolean sortable, boolean filterable,
                    boolean pageing, boolean refresh)
  {
    setUpdatable(true);
    m_result = null;
    m_fieldManager = null;
    m_tableParams = null;
    m_tableProperties = null;
    m_sortable = sortable;
    m_filterable = filterable;
    m_pageing = pageing;
    m_refresh = refresh;
    m_extraColumns = null;
    m_tablePackage = null;
    m_indexPage = indexPage;
    m_highRowID = null;
    m_highRowValue = null;
    m_sortDepth=1;
    m_topCells=null;
    formParams="";
    // With no config file name, getRefreshSettings cannot open a reader and falls back to the
    // defaults.
    m_refreshConfigFileName=null;
  }

   /**
    * Each entry is "seconds = label"; the number before the equals sign matches the interval its
    * label names, e.g. 300 for five minutes and 0 for no refresh.
    */
   public static String[] getDefaultRefreshSettings() {
      return new String[] {
        "0    =  "+mellevex.util.LocalizedMessage.getSimpleMessage("TABLE_DESCRIPTOR_NO_REFRESH"),// "no refresh",
        "120  =  "+mellevex.util.LocalizedMessage.getSimpleMessage("TABLE_DESCRIPTOR_2_MIN"),// "2 minutes",
        "300  =  "+mellevex.util.LocalizedMessage.getSimpleMessage("TABLE_DESCRIPTOR_5_MIN"),// "5 minutes",
        "600  =  "+mellevex.util.LocalizedMessage.getSimpleMessage("TABLE_DESCRIPTOR_10_MIN"),// "10 minutes",
        "1200 =  "+mellevex.util.LocalizedMessage.getSimpleMessage("TABLE_DESCRIPTOR_20_MIN"),// "20 minutes",
        "1800 =  "+mellevex.util.LocalizedMessage.getSimpleMessage("TABLE_DESCRIPTOR_30_MIN"),// "30 minutes",
      };
    }

  public String formParams;
  public void setIndexPage(String indexPage) { m_indexPage = indexPage; }
  public void setResult(Result result) { m_result = result; }
  public void setFieldManager(FieldManager fieldManager) { m_fieldManager = fieldManager; }
  public void setTableParams(TableParams tableParams) { m_tableParams = tableParams; }
  public void setTableProperties(TableProperties tableProperties) { m_tableProperties = tableProperties; }
  public void setTablePackage(String tablePackage) { m_tablePackage = tablePackage; }
  public void setHighRow(String idField, String value)
  {
    m_highRowID = idField;
    m_highRowValue = value;
  }
  public void setSortDepth(int sortDepth) { m_sortDepth = sortDepth; }
  public void setTopCells(TopCell[] topCells) { m_topCells = topCells; }
  /**
   * Copies the list into an array, so later changes to the list are not seen; a null list throws.
   */
  public void setTopCells(List<TopCell> topCells) {
    m_topCells = topCells.toArray(new TopCell[0]);
  }
  public void setRefreshConfigFileName(String aRefreshConfigFileName) {
    m_refreshConfigFileName = aRefreshConfigFileName;
  }
  String m_refreshConfigFileName;

  /**
   * Binds the column's header and cell to this descriptor; a second column under the same label
   * replaces the first.
   */
  public void addExtraColumn(String label, Column col)
  {
    if (null == m_extraColumns)
    {
      m_extraColumns = new Hashtable<String, Column>();
    }
    col.getHeader().setTableDescriptor(this);
    col.getCell().setTableDescriptor(this);
    m_extraColumns.put(label, col);
  }

  public Result getResult() { return m_result; }
  public FieldManager getFieldManager() { return m_fieldManager; }
  public TableParams getTableParams() { return m_tableParams; }
  public TableProperties getTableProperties() { return m_tableProperties; }
  public boolean isSortable() { return m_sortable; }
  public boolean isFilterable() { return m_filterable; }
  /**
   * Paging counts only when the flag is on and TableParams gives a positive page size, so a page
   * size of 0 turns paging off.
   */
  public boolean hasPageing() { return m_pageing && getPageSize() > 0; }
  public boolean hasRefresh() { return m_refresh; }
  public Hashtable<String, Column> getExtraColumns() { return m_extraColumns; }

  /**
   * Returns null when no extra column was ever added, not an empty array, and Hashtable gives no
   * fixed column order.
   */
  public String[] getExtraFields()
  {
    if (m_extraColumns == null) { return null; }
    Vector v = new Vector();
    Enumeration e = m_extraColumns.elements();
    while (e.hasMoreElements())
    {
      try
      {
        // A column whose getField throws is skipped, so the result may hold fewer fields than
        // columns.
        v.add(((Column)e.nextElement()).getField());
      }
      catch (Throwable t) { }
    }
    return (String[])v.toArray(new String[0]);
  }
  
  /**
   * Return the fields from tableParams + extraColumns, without duplicates.
   * If there is a FieldManager, fields it has no table name for are left out.
   */
  public String[] getFields()
  {
    String[] fields1 = null;
    if (m_tableParams != null) { fields1 = m_tableParams.getFields(); }
    
    String[] fields2 = getExtraFields();

    Vector fields = new Vector();
    if (fields1 != null)
    {
      for (int i=0; i<fields1.length; i++)
      {
        // Fields from TableParams keep their order and come first; extra-column fields already
        // present are not added again.
        if (! fields.contains(fields1[i])) fields.add(fields1[i]);
      }
    }
    if (fields2 != null)
    {
      for (int i=0; i<fields2.length; i++)
      {
        if (! fields.contains(fields2[i])) fields.add(fields2[i]);
      }
    }
    // Without a FieldManager every merged field is kept.
    if (m_fieldManager != null)
    {
      // remove fields that don't have table names
      for (int i=fields.size()-1; i>=0; i--)
      {
        String field = (String)fields.get(i);
        String tbn = m_fieldManager.getTableName(field);
        if (tbn == null)
        {
          fields.remove(i);
        }
      }
    }
    return (String[])fields.toArray(new String[0]);
  }

  public String[] getSort()
  {
    // Only reads TableParams when sortable, so a non-sortable descriptor may have none.
    if(m_sortable) return m_tableParams.getSort();
    return null;
  }
  public int getPage()
  {
    if(m_pageing) return m_tableParams.getPage();
    return -1;
  }
  /**
   * With paging on, the value comes straight from TableParams and may be 0 or negative too.
   */
  public int getPageSize() // -1 if paging is disabled
  {
    if(m_pageing) return m_tableParams.getPageSize();
    return -1;
  }
  public Properties getFilters()
  {
    if(m_filterable) return m_tableParams.getFilters();
    return null;
  }
  public int getRefresh()
  {
    if(m_refresh) return m_tableParams.getRefresh();
    return -1;
  }
  public String getTablePackage() { return m_tablePackage; }
  public String getIndexPage() { return m_indexPage; }
  public String getHighIDField() { return m_highRowID; }
  public String getHighValue() { return m_highRowValue; }
  public int getSortDepth() { return m_sortDepth; }
  public TopCell[] getTopCells() { return m_topCells; }

  /**
   * Reads the config file line by line; lines that are blank or start with # after trimming are
   * skipped, while kept lines are returned untrimmed.
   */
  public String[] getRefreshSettings() {
    try {
      Vector settings = new Vector();
      String line = null;
      BufferedReader cfg = new BufferedReader(new FileReader(m_refreshConfigFileName));
      while (null != (line = cfg.readLine())) {
        String noBlankLine = line.trim();
        if (! "".equals(noBlankLine) &&
            ! noBlankLine.startsWith("#")) {
          settings.add(line);
        }
      }
      cfg.close();
      return (String[])settings.toArray(new String[0]);
    } catch (Throwable t) {
      return getDefaultRefreshSettings();
    }
  }

  public boolean isUpdating()
  {
    return m_isUpdating;
  }

  /**
   * Only stores the flag; nothing in this class acts on it.
   */
  public void setIsUpdating(boolean value)
  {
    m_isUpdating = value;
  }

  public boolean isUpdatable() {
    return m_updatable;
  }

  public void setUpdatable(boolean updatable) {
    this.m_updatable = updatable;
  }
}
