package com.hs.erad.model;

import com.hs.util.DateTimeUtilities;

import java.text.ParseException;
import java.util.Map;

/**
 * An order row of the server: id (the order index), status, procedureId, modalityId (the
 * requested modality, or the one it is scheduled on), start (empty while unscheduled), duration
 * in minutes, the patient's fields and display fields. The procedure and modality objects are
 * looked up in the lists of the model.
 */
public class Order extends ModelObject
{
	private final Procedure m_procedure;
	private final ModalityInterface m_modality;

	public Order(Map<String, String> values, Procedure procedure, ModalityInterface modality)
	{
		super(values);
		m_procedure = procedure;
		m_modality = modality;
	}

	public OrderStatus getStatus()
	{
		return OrderStatus.valueOf(get("status"));
	}

	public boolean isUnscheduled()
	{
		return !getStatus().isScheduled();
	}

	public Patient getPatient()
	{
		return new Patient(m_values);
	}

	public Procedure getProcedure()
	{
		return m_procedure;
	}

	public ModalityInterface getModality()
	{
		return m_modality;
	}

	/**
	 * The start in milliseconds; 0 while unscheduled.
	 */
	public long getScheduledStartTime()
	{
		try
		{
			return get("start").length() == 0 ? 0 : DateTimeUtilities.parseDateTime(get("start")).getTime();
		}
		catch (ParseException e)
		{
			return 0;
		}
	}

	public int getDurationMinutes()
	{
		return (int) getLong("duration");
	}
}
