package mellevex.dcprocessing;

import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides which prior studies of a study are retrieved with it (PriorRetrieveConfig).
 */
public class PriorRetrieveManager {

	private final PriorRetrieveConfig m_config;
	private final String m_study;
	private final Set<String> m_autoRetrieve = new HashSet<String>();

	public PriorRetrieveManager(PriorRetrieveConfig config, String study) {
		m_config = config;
		m_study = study;
	}

	/**
	 * Picks the prior studies among the patient's studies (sorted newest first), the study's own
	 * row giving its date; the result is rewound afterwards.
	 */
	public void process(RelevantResult studies, IMSession session) {
		LocalDate date = null;
		while (studies.next()) {
			if (m_study.equals(studies.getValue("SYUI")) && studies.getValue("SDAT") != null) {
				date = LocalDate.parse(studies.getValue("SDAT"), DateTimeFormatter.BASIC_ISO_DATE);
			}
		}
		studies.reset();
		while (date != null && studies.next() && m_autoRetrieve.size() < m_config.m_maxPriors) {
			String prior = studies.getValue("SYUI"), priorDate = studies.getValue("SDAT");
			if (!m_study.equals(prior) && priorDate != null && priorDate.compareTo(date.format(DateTimeFormatter.BASIC_ISO_DATE)) <= 0
					&& !LocalDate.parse(priorDate, DateTimeFormatter.BASIC_ISO_DATE).isBefore(date.minusDays(m_config.m_maxAgeDays))) {
				m_autoRetrieve.add(prior);
			}
		}
		studies.reset();
	}

	public boolean isAutoRetrieveStudy(String study) {
		return m_autoRetrieve.contains(study);
	}
}
