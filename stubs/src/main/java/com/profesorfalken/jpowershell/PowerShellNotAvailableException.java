// Stand-in for the jPowerShell members PowerShellAction calls (the published library lacks them): see stubs/ in the README.
package com.profesorfalken.jpowershell;

/**
 * The PowerShell program cannot be started.
 */
public class PowerShellNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PowerShellNotAvailableException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
