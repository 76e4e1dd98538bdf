package mellevex.layout.datasource.pointer;

import java.util.Objects;

/**
 * A field pointer that equals only a strict field pointer of the same source, field and
 * aggregate function: the key of an aggregate.
 */
public class StrictFieldPointer extends FieldPointer {

	private static final long serialVersionUID = 1L;

	public StrictFieldPointer(FieldPointer fp) {
		super(fp.m_source, fp.m_sfieldID);
		m_sAggregateFunction = fp.m_sAggregateFunction;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StrictFieldPointer && super.equals(o)
				&& Objects.equals(m_sAggregateFunction, ((StrictFieldPointer) o).m_sAggregateFunction);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), m_sAggregateFunction);
	}
}
