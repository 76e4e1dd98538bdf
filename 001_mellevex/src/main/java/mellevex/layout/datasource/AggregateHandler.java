package mellevex.layout.datasource;

import mellevex.layout.datasource.pointer.StrictFieldPointer;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Gathers the values that a layout part shows, one per row, and aggregates them with the
 * pointer's function: sum, count, avg, min or max. Values that are no numbers are counted only.
 */
public class AggregateHandler {

	/** the ID of the part whose values are aggregated */
	public final String m_sAggregatedID;
	private final String m_function;
	private boolean m_gathering = true;
	private boolean m_counted;
	private int m_count;
	private BigDecimal m_sum = BigDecimal.ZERO, m_min, m_max;
	private int m_numbers;

	public AggregateHandler(StrictFieldPointer pointer) {
		m_sAggregatedID = pointer.m_sfieldID;
		m_function = pointer.m_sAggregateFunction;
	}

	/**
	 * Ends the gathering; the value stays.
	 */
	public void reset() {
		m_gathering = false;
	}

	/**
	 * A new row: its value counts.
	 */
	public void pointerAltered() {
		m_counted = false;
	}

	public void macroAccessed(String value) {
		if (!m_gathering || m_counted || value == null || value.isEmpty()) {
			return;
		}
		m_counted = true;
		m_count++;
		try {
			BigDecimal number = new BigDecimal(value.trim());
			m_sum = m_sum.add(number);
			m_min = m_min == null || number.compareTo(m_min) < 0 ? number : m_min;
			m_max = m_max == null || number.compareTo(m_max) > 0 ? number : m_max;
			m_numbers++;
		} catch (NumberFormatException e) {
			// counted only
		}
	}

	public String getValue() {
		BigDecimal value = "count".equals(m_function) ? BigDecimal.valueOf(m_count) : "sum".equals(m_function) ? m_sum
				: "min".equals(m_function) ? m_min : "max".equals(m_function) ? m_max
				: m_numbers == 0 ? null : m_sum.divide(BigDecimal.valueOf(m_numbers), 10, RoundingMode.HALF_UP);
		return value == null ? "" : value.stripTrailingZeros().toPlainString();
	}
}
