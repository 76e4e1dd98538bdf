package com.hs.erad.client;

import com.hs.erad.model.DisplayFormatter;
import com.hs.erad.model.Patient;

/**
 * Shows the fields of a patient that the patient info panel configuration lists.
 */
public class PatientInformationPanel extends OrderInformationPanel
{
	private static final long serialVersionUID = 1L;

	/** Shows the patient; null shows nothing. */
	public void setPatient(Patient patient)
	{
		show(patient, DisplayFormatter.m_infoPatientProps);
	}
}
