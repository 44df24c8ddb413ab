// Stand-in for the jPowerShell members PowerShellAction calls (the published library lacks them): see stubs/ in the README.
package com.profesorfalken.jpowershell;

/**
 * Outcome of one script run: output, exit code, and whether it failed or timed out.
 */
public class PowerShellResponse {

	private final boolean error;
	private final String commandOutput;
	private final boolean timeout;
	private final Integer exitCode;

	PowerShellResponse(boolean error, String commandOutput, boolean timeout, Integer exitCode)
	{
		this.error = error;
		this.commandOutput = commandOutput;
		this.timeout = timeout;
		this.exitCode = exitCode;
	}

	/**
	 * @return true when the program exited with a code other than 0
	 */
	public boolean isError()
	{
		return error;
	}

	/**
	 * @return the program's output (stdout and stderr)
	 */
	public String getCommandOutput()
	{
		return commandOutput;
	}

	/**
	 * @return true when the program ran longer than the wait limit and was ended
	 */
	public boolean isTimeout()
	{
		return timeout;
	}

	/**
	 * @return the exit code, or null after a timeout
	 */
	public Integer getExitCode()
	{
		return exitCode;
	}
}
