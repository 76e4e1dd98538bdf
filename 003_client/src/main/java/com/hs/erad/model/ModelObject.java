package com.hs.erad.model;

import java.util.Map;

/**
 * One object of the scheduling data, built from one row of a server table: the row's fields by
 * column name. Objects of one class are equal when their ids are.
 */
public abstract class ModelObject
{
	protected final Map<String, String> m_values;

	protected ModelObject(Map<String, String> values)
	{
		m_values = values;
	}

	/**
	 * The field of the row, or "" when the row has none.
	 */
	public String get(String field)
	{
		String value = m_values.get(field);
		return value == null ? "" : value;
	}

	protected long getLong(String field)
	{
		String value = get(field).trim();
		return value.length() == 0 ? 0 : Long.parseLong(value);
	}

	public String getId()
	{
		return get("id");
	}

	public String getName()
	{
		return get("name");
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && o.getClass() == getClass() && ((ModelObject) o).getId().equals(getId());
	}

	@Override
	public int hashCode()
	{
		return getId().hashCode();
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
