package mellevex.layout;

/**
 * The mode a layout is rendered in (the constants live in LayoutPart). Each mode has a base
 * mode: equals compares the bases, so a mode derived from EDITING (batch approving, editing in
 * the viewer) renders its parts as EDITING does; equalsStrict tells the modes themselves apart.
 */
public final class OperatingMode {

	private final String m_name;
	private final OperatingMode m_base;

	/**
	 * @param base the mode this one renders like, null for a mode of its own
	 */
	OperatingMode(String name, OperatingMode base) {
		m_name = name;
		m_base = base == null ? this : base;
	}

	/**
	 * @return whether the other mode has the same base mode
	 */
	public boolean equals(Object o) {
		return o instanceof OperatingMode && ((OperatingMode) o).m_base == m_base;
	}

	public int hashCode() {
		return m_base.m_name.hashCode();
	}

	/**
	 * @return whether the other mode is this very mode
	 */
	public boolean equalsStrict(OperatingMode om) {
		return this == om;
	}

	public String toString() {
		return m_name;
	}
}
