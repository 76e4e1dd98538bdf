package mellevex.tables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptor;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * What a table shows: its fields, its sort (entries "a_FIELD" ascending, "d_FIELD" descending),
 * its filters (field to filter), the page and the page size (0: no paging) and the refresh period
 * in seconds. A request names them with the parameters cList_&lt;list type&gt;=owner/name (a saved
 * list, whose settings come first), cFields and cSort (comma lists), cFilter_&lt;field&gt;, cPage,
 * cPageSize and cRefresh; the table's links carry them on. A saved list is the ".rec" file
 * &lt;name&gt;.lsn in its owner's filter folder (IMType.getFilterDirectoryName) with the keys Fields,
 * Sort, Filter_&lt;field&gt;, PageSize and Refresh.
 */
public class TableParams {

	public static final int DEFAULT_PAGE_SIZE = 20;

	protected String[] m_fields;
	protected String[] m_sort;
	protected Properties m_filters = new Properties();
	protected int m_page = 1;
	protected int m_pageSize = DEFAULT_PAGE_SIZE;
	protected int m_refresh;
	/** whether calculated fields are computed when read, not in the table's SQL */
	private boolean m_calcOnDemand;
	/** The request's parameters of the table, which its links carry on. */
	protected final IMRequest m_params = new IMRequest();

	public TableParams() {
	}

	public TableParams(IMRequest request) {
		ListDescriptor ld = request.getListDescriptor();
		if (ld.getListName() != null && !ld.isStateFolder()) {
			apply(readList(ld.getListType(), ld.getListOwner(), ld.getListName()), "");
		}
		for (String name : request.stringPropertyNames()) {
			if (name.startsWith("cList_") || isChange(name) || name.equals("cPage")) {
				m_params.setProperty(name, request.getVal(name));
			}
		}
		apply(m_params, "c");
	}

	/**
	 * @return whether the request parameter changes the table's list
	 */
	public static boolean isChange(String param) {
		return param.equals("cFields") || param.equals("cSort") || param.equals("cPageSize") || param.equals("cRefresh")
				|| param.startsWith("cFilter_");
	}

	/**
	 * @return the saved list's settings, null when it does not exist
	 */
	public static IMProperties readList(int listType, String owner, String name) {
		File file = new File(IMType.getFilterDirectoryName(listType, owner), name + ".lsn");
		if (!file.isFile()) {
			return null;
		}
		IMProperties list = new IMProperties();
		list.recRead(file.getPath());
		return list;
	}

	/**
	 * Takes the settings that the keys with that prefix give (none for null settings).
	 */
	protected void apply(Properties settings, String prefix) {
		if (settings == null) {
			return;
		}
		String value;
		if ((value = settings.getProperty(prefix + "Fields")) != null) {
			m_fields = split(value);
		}
		if ((value = settings.getProperty(prefix + "Sort")) != null) {
			m_sort = split(value);
		}
		if ((value = settings.getProperty(prefix + "Page")) != null) {
			m_page = Integer.parseInt(value.trim());
		}
		if ((value = settings.getProperty(prefix + "PageSize")) != null) {
			m_pageSize = Integer.parseInt(value.trim());
		}
		if ((value = settings.getProperty(prefix + "Refresh")) != null) {
			m_refresh = Integer.parseInt(value.trim());
		}
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith(prefix + "Filter_")) {
				m_filters.setProperty(key.substring(prefix.length() + 7), settings.getProperty(key));
			}
		}
	}

	private static String[] split(String list) {
		return list.trim().isEmpty() ? new String[0] : list.trim().split("\\s*,\\s*");
	}

	public String[] getFields() {
		return m_fields;
	}

	public void setFields(String[] fields) {
		m_fields = fields;
	}

	public String[] getSort() {
		return m_sort;
	}

	public void setSort(String[] sort) {
		m_sort = sort;
	}

	public void setFilters(Properties filters) {
		m_filters = filters;
	}

	/**
	 * Adds the filters (none for null) to those of the list.
	 */
	public void setExtraFilters(Properties filters) {
		if (filters != null) {
			m_filters.putAll(filters);
		}
	}

	/**
	 * @param pageSize the rows of a page, 0 or -1 for no paging
	 */
	public void setPageSize(int pageSize) {
		m_pageSize = pageSize;
	}

	public void setCalcOnDemand() {
		m_calcOnDemand = true;
	}

	public boolean isCalcOnDemand() {
		return m_calcOnDemand;
	}

	public Properties getFilters() {
		return m_filters;
	}

	/**
	 * @return the request's parameters of the table, which its links carry on
	 */
	public IMRequest getParams() {
		return m_params;
	}

	/**
	 * @return the page, counted from 1
	 */
	public int getPage() {
		return m_page;
	}

	public int getPageSize() {
		return m_pageSize;
	}

	public int getRefresh() {
		return m_refresh;
	}

	/**
	 * @return the link that sorts the table by the field first, ascending, then by the other sort
	 *         fields, as deep as the table sorts
	 */
	public String getSortLinkFirst(String field, TableDescriptor descriptor) {
		List<String> sort = new ArrayList<String>(Collections.singletonList("a_" + field));
		for (String entry : m_sort == null ? new String[0] : m_sort) {
			if (!entry.substring(2).equals(field) && sort.size() < descriptor.getSortDepth()) {
				sort.add(entry);
			}
		}
		return getLink(descriptor, String.join(",", sort), 1);
	}

	/**
	 * @return the link that reverses the order of the sort field
	 */
	public String getSortLinkChange(String field, TableDescriptor descriptor) {
		List<String> sort = new ArrayList<String>();
		for (String entry : m_sort) {
			sort.add(entry.substring(2).equals(field) ? (entry.startsWith("a") ? "d_" : "a_") + field : entry);
		}
		return getLink(descriptor, String.join(",", sort), 1);
	}

	/**
	 * @return the link to the page of the table
	 */
	public String getPageLink(int page, TableDescriptor descriptor) {
		return getLink(descriptor, null, page);
	}

	/**
	 * @return the query ("?" and the parameters) of the table's first page with the parameter set
	 *         to the value, left out for null
	 */
	public String getQueryWith(String name, String value) {
		IMRequest params = new IMRequest();
		params.putAll(m_params);
		params.remove("cPage");
		if (value != null) {
			params.setProperty(name, value);
		} else {
			params.remove(name);
		}
		return "?" + Helper.passParamsExcept(params, Collections.<String>emptySet());
	}

	/**
	 * @return the page to come back to after a form of the page (its cBack): the page with its
	 *         saved context, else with its parameters
	 */
	public static String getBackParamsForForms(IMSession session) {
		String context = session.imRequest.m_context;
		return session.request.getRequestURI() + "?" + (context != null && !context.isEmpty() ? "cContext=" + Helper.URLEncode(context)
				: Helper.passParamsExcept(session.imRequest, Collections.<String>emptySet()));
	}

	private String getLink(TableDescriptor descriptor, String sort, int page) {
		IMRequest params = new IMRequest();
		params.putAll(m_params);
		if (sort != null) {
			params.setProperty("cSort", sort);
		}
		params.setProperty("cPage", String.valueOf(page));
		return descriptor.getIndexPage() + "?" + Helper.passParamsExcept(params, Collections.<String>emptySet());
	}
}
