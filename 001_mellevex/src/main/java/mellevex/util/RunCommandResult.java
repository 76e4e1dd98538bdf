package mellevex.util;

/**
 * The exit code and the output of a command run by Helper.runCommandEx.
 */
public class RunCommandResult {

	private final int m_exitCode;
	private final String m_output;
	private final String m_error;

	RunCommandResult(int exitCode, String output, String error) {
		m_exitCode = exitCode;
		m_output = output;
		m_error = error;
	}

	public int getExitCode() {
		return m_exitCode;
	}

	/**
	 * @return the standard output, without its last line end
	 */
	public String getOutput() {
		return m_output.endsWith("\n") ? m_output.substring(0, m_output.length() - 1) : m_output;
	}

	public String getError() {
		return m_error;
	}
}
