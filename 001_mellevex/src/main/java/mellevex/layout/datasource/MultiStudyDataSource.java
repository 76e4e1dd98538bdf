/*
 * Supplies layout values for several studies at once, taking their UIDs from the request's "cGr"
 * values. Whether the data is treated as order creation is decided from the first study, and a
 * request with no studies is rejected in the constructor. Each per-study value comes from
 * EditToolbox, which combines a DicomItem and a WorklistResult that are fetched once per study UID
 * and then cached. A single value is produced only for STAT, as the highest status across all
 * studies. The worklist cache is transient, so after deserialization it is rebuilt lazily on first
 * use.
 */
package mellevex.layout.datasource;

import mellevex.dicom.DicomItem;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.EditToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * @class MultiStudyDataSource
 *
 * LayoutDataSource for rendering a folder containing a series of studies.
 *
 */
public class MultiStudyDataSource extends StudyDataSource implements
		Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Static because it runs as a super-constructor argument, before any instance field exists; it
	 * throws for a null or empty study list.
	 */
	private static boolean bOrder(String[] a_cSIDs)
	{
		if (a_cSIDs == null || a_cSIDs.length == 0)
		{
			throw new RuntimeException("No studies.");
		}

		return StudyToolbox.isOrder(a_cSIDs[0]);
	}

	private final String[] m_studies;

	public MultiStudyDataSource(IMSession a_is, Properties a_fopt)
	{
		super(a_is, false, bOrder(a_is.imRequest.getVals("cGr")), false, false,
				a_fopt);

		// the studies are taken from the request's "cGr" values
		m_studies = a_is.imRequest.getVals("cGr");
	}

	/**
	 * Dont call this method. There are more specialized methods in this object.
	 */
	public String getValue_(FieldPointer a_lfp)
	{
		// Status is the maximum over all studies: "20" and "80" give "80". A non-numeric status
		// throws NumberFormatException, and every field other than STAT yields null.
		if ("STAT".equals(a_lfp.m_sfieldID))
		{
			// we need the highest status of all contained studies

			int m = -80;

			List<String> vals = getAllValues(a_lfp);

			for (String val : vals)
			{
				m = Math.max(m, Integer.parseInt(val));
			}

			return "" + m;
		}

		return null;
	}

	public String getValue(String a_sstudyUID, FieldPointer lfp)
	{

		return EditToolbox.getValue(lfp.m_sfieldID, m_bIsOrderCreation,
				getDicomItem(a_sstudyUID), getWLR(a_sstudyUID));
	}

	public List<String> getAllValues(FieldPointer ldpField)
	{
		List<String> ret = new Vector<String>();
		for (String sCurrStudy : m_studies)
		{
			ret.add(getValue(sCurrStudy, ldpField));
		}
		return ret;
	}

	/**
	 * caches of study data per study UID
	 */
	private Map<String, DicomItem> m_dicomMap;
	private transient Map<String, WorklistResult> m_resultMap;

	/**
	 * A null DicomItem is not stored, so the lookup is repeated on every call; lookup exceptions
	 * become RuntimeExceptions.
	 */
	private DicomItem getDicomItem(String study)
	{
		if (m_dicomMap == null)
			m_dicomMap = new HashMap<String, DicomItem>();

		if (!m_dicomMap.containsKey(study))
		{
			DicomItem di = null;
			try
			{
				di = staticGetDicomItem(null, study);
			}
			catch (Exception e)
			{
				throw new RuntimeException("Getting Dicom data for study "
						+ study + " failed: " + Helper.toString(e));
			}
			if (di != null)
			{
				m_dicomMap.put(study, di);
			}

		}
		return m_dicomMap.get(study);
	}

	private WorklistResult getWLR(String study)
	{
		if (m_resultMap == null)
			m_resultMap = new HashMap<String, WorklistResult>();

		if (!m_resultMap.containsKey(study))
		{
			WorklistResult ret = this.staticGetWLR(getSession(), study);
			// next() positions the result on the study's row before it is cached; a missing row
			// throws instead of caching an empty result.
			ret.setGlobal(true);
			if (!ret.next())
			{
				throw new RuntimeException("Getting Dicom data for study "
						+ study + " failed: no such study.");
			}
			m_resultMap.put(study, ret);
		}
		return m_resultMap.get(study);
	}
}
