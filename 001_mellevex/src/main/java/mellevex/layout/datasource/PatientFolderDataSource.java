package mellevex.layout.datasource;

import mellevex.dcprocessing.PriorRetrieveConfig;
import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.FieldValueProvider;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.tables.TableParams;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * @class PatientFolderDataSource
 *
 * LayoutDataSource for rendering the complete patient history within a folder.
 *
 */
public class PatientFolderDataSource extends LayoutDataSource
		implements
			FieldValueProvider
{
	private final RelevantResult m_result;
	private final int m_basePos;
	private final Set<String> m_relevStudySet;
	private int m_iPointer;
	private final String m_baseStudy;

	private final boolean m_localOnly;

	/**
	 * @param a_bLocalOnly If this flag is set to true, only the "local DB" will be queried. No external studies (timeline) are included.
	 */
	public PatientFolderDataSource(String strialStudy, IMSession is, boolean a_bLocalOnly)
			throws SQLException, IMException
	{
		super(is);

		// The source of the specified trial study is the real base study, but
		// only if the specified trial study is _not_ an external study.
		// If it is, the base study is the trial study itself.
		boolean bFallback = false;

		// When the source lookup returns null or throws (an external study), the trial study
		// itself is the base.
		String baseStudy = strialStudy;
		try
		{
			baseStudy = StudyToolbox.getSourceStudyDB(strialStudy, true);
			if (baseStudy == null)
			{
				bFallback = true;
				baseStudy = strialStudy;
			}
		}
		catch (Throwable e)
		{
			// source study n.a. (external study)
			bFallback = true;
		}

		m_baseStudy = baseStudy;

		// In the fallback case local-only is always turned off.
		m_localOnly = bFallback ? false : a_bLocalOnly;

		TableParams ptp = PriorToolbox.createTableParams(is);
		ptp.setCalcOnDemand();
		ptp.setPageSize(-1);

		// External studies (DRVD "shortcut") are filtered out only when a real source study was
		// found.
		if (!bFallback)
		{
			Properties filterprops = new Properties();
			// filter out external studies
			filterprops.setProperty("DRVD", "!\"shortcut\"");
			ptp.setFilters(filterprops);
		}

		ptp.setFields(IMBaseFieldManager.getColidSet(
				DBLayoutFactory.studyTable).toArray(new String[0]));

		// omit external studies ?
		m_result = PriorToolbox.getPriorResult(is, strialStudy, ptp, (m_localOnly ? 1 : 0), null, false);

		// get a list of studies which are relevant to the specified trial
		m_relevStudySet = new HashSet<String>();
		// The relevance set is filled only when not local-only. Otherwise isRelevant is always
		// false.
		if(!m_localOnly)
		{
			PriorRetrieveConfig cfg =
				(PriorRetrieveConfig)PriorToolbox.m_retrieveConfigReader.getConfiguration();
			PriorRetrieveManager prmanager = new PriorRetrieveManager(cfg,strialStudy);

			prmanager.process(m_result, is);

			while(m_result.next())
			{
				String sstudy = m_result.getValue("SYUI");

				if(prmanager.isAutoRetrieveStudy(sstudy))
				{
					m_relevStudySet.add(sstudy);
				}
			}

			// Rewinds so the base-position scan starts from the first row again.
			m_result.reset();
		}

		// If the base study is absent, basePos stays -1. Five rows with the base third gives 2.
		int basePos = -1; // is set within the following loop, !=-1 if found
		int row = -1;
		while (m_result.next())
		{
			++row;
			if (baseStudy.equals(m_result.getValue("SYUI")))
			{
				basePos = row;
				break;
			}
		}
		m_basePos = basePos;

		// Leaves row 0 current, matching m_iPointer.
		m_result.setCurrentRow(0);
		m_iPointer = 0;
	}

	public boolean isLocalOnly()
	{
		return m_localOnly;
	}

	public String getValue_(FieldPointer lfp)
	{
		return m_result.getValue(lfp.m_sfieldID);
	}

	public String getValue(String a_scolid)
	{
		return m_result.getValue(a_scolid);
	}

	public String getBaseValue(String a_scolid)
	{
		// Moves to the base row temporarily and restores the previous position. An index that
		// setCurrentRow rejects makes setRepeatPointer throw.
		int iprev = getRepeatPointer(null);
		setRepeatPointer(null, m_basePos);

		String sValue = m_result.getValue(a_scolid);

		setRepeatPointer(null, iprev);

		return sValue;
	}

	public boolean isRelevant(String a_sstudy)
	{
		return m_relevStudySet.contains(a_sstudy);
	}

	public int getRepeatCount(SourcePointer lsp)
	{
		// The source is ignored; every source shares the one result.
		return m_result.countAll();
	}

	public int getRepeatPointer(SourcePointer lsp)
	{
		return m_iPointer;
	}

	public void setRepeatPointer(SourcePointer srcp, int index)
	{
		// The pointer changes only when the row is accepted. Otherwise a RuntimeException is
		// thrown and m_iPointer keeps its old value.
		if (m_result.setCurrentRow(index))
		{
			m_iPointer = index;
		}
		else
		{
			throw new RuntimeException("RepeatPointerIndex out of range.");
		}
	}

	public String getFormInputName(FieldPointer ldpField)
	{
		return null;
	}

	public boolean isEditable(FieldPointer lfp)
	{
		return false;
	}

	public boolean isEditable(SourcePointer lsp)
	{
		return false;
	}

	public String getBaseStudy()
	{
		return m_baseStudy;
	}

	/**
	 * Forwards the repeat-pointer to the current base-row which corresponds to the
	 * current base-study.
	 */
	public void setToBase()
	{
		// Scans by UID instead of using m_basePos and leaves the pointer on the match. If there is
		// no match the pointer is left on the last row before the throw.
		int l = getRepeatCount(null);
		for (int i = 0; i < l; ++i)
		{
			setRepeatPointer(null, i);

			if (m_baseStudy.equals(getValue("SYUI")))
			{
				return;
			}
		}

		throw new RuntimeException("Base study not found in "+getClass().getName());
	}

	public String getRecordSource()
	{
		return m_result.getRecordSource();
	}
}
