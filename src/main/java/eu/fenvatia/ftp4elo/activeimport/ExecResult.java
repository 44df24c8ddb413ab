package eu.fenvatia.ftp4elo.activeimport;

/**
 * Result of a program run by {@link ExecHelper}.
 */
public class ExecResult {

	private final int exitCode;

	public ExecResult(int exitCode)
	{
		this.exitCode = exitCode;
	}

	/**
	 * @return the exit code of the program
	 */
	public int getExitCode()
	{
		return this.exitCode;
	}
}
