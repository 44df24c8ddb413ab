// Stand-in for the jPowerShell members PowerShellAction calls (the published library lacks them): see stubs/ in the README.
package com.profesorfalken.jpowershell;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs PowerShell scripts, one program start per script: {@code <exe> -NoProfile -NonInteractive
 * -ExecutionPolicy Bypass -File <script> <parameters>} in the work dir, with the environment.
 * Configuration keys: {@code maxWait} (milliseconds, 0 or less waits without limit), {@code workDir},
 * {@code tempFolder} (where inline scripts are written).
 */
public class PowerShell implements AutoCloseable {

	private final String exe;
	private File workDir;
	private final Map<String, String> environment = new HashMap<String, String>();
	private final Logger logger;
	private long maxWait = -1;
	private File tempFolder = null;

	private PowerShell(String exe, File workDir, Map<String, String> environment, String loggerPrefix)
	{
		this.exe = exe != null && exe.length() > 0 ? exe : (File.separatorChar == '\\' ? "powershell.exe" : "pwsh");
		this.workDir = workDir;
		if (environment != null)
			this.environment.putAll(environment);
		this.logger = LoggerFactory.getLogger((loggerPrefix != null ? loggerPrefix + "." : "") + PowerShell.class.getName());
	}

	/**
	 * Opens a session; the program is started for each script.
	 *
	 * @param exe the PowerShell program (null: pwsh, or powershell.exe on Windows)
	 * @param workDir working directory of the scripts
	 * @param environment variables added to the inherited environment
	 * @param loggerPrefix prefix of the session's logger name
	 * @return the session
	 */
	public static PowerShell openSession(String exe, File workDir, Map<String, String> environment, String loggerPrefix)
	{
		return new PowerShell(exe, workDir, environment, loggerPrefix);
	}

	/**
	 * @param config maxWait, workDir, tempFolder
	 * @return this session
	 */
	public PowerShell configuration(Map<String, String> config)
	{
		if (config.get("maxWait") != null)
			maxWait = Long.parseLong(config.get("maxWait"));
		if (config.get("workDir") != null)
			workDir = new File(config.get("workDir"));
		if (config.get("tempFolder") != null)
			tempFolder = new File(config.get("tempFolder"));
		return this;
	}

	/**
	 * @param environment variables added to the inherited environment of the next scripts
	 */
	public void setEnvironment(Map<String, String> environment)
	{
		this.environment.putAll(environment);
	}

	public PowerShellResponse executeScript(String scriptPath)
	{
		return executeScript(scriptPath, "");
	}

	/**
	 * Runs a script file.
	 *
	 * @param scriptPath the script (relative to the work dir)
	 * @param params the script's parameters, split as a shell would
	 * @return the outcome
	 * @throws PowerShellNotAvailableException when the program cannot be started
	 */
	public PowerShellResponse executeScript(String scriptPath, String params)
	{
		List<String> command = new ArrayList<String>(List.of(exe, "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-File", scriptPath));
		if (params != null && params.length() > 0)
			command.addAll(List.of(org.apache.tools.ant.types.Commandline.translateCommandline(params)));
		return run(command);
	}

	public PowerShellResponse executeScript(BufferedReader source) throws IOException
	{
		return executeScript(source, "");
	}

	/**
	 * Runs inline script text: writes it to a temporary .ps1 file, runs it and deletes it.
	 *
	 * @param source the script text
	 * @param params the script's parameters
	 * @return the outcome
	 */
	public PowerShellResponse executeScript(BufferedReader source, String params) throws IOException
	{
		if (tempFolder != null)
			tempFolder.mkdirs();
		File script = File.createTempFile("psscript", ".ps1", tempFolder);
		try
		{
			Files.writeString(script.toPath(), source.lines().collect(Collectors.joining(System.lineSeparator())));
			return executeScript(script.getAbsolutePath(), params);
		}
		finally
		{
			script.delete();
		}
	}

	private PowerShellResponse run(List<String> command)
	{
		if (logger.isDebugEnabled())
			logger.debug("Running " + command);
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		if (workDir != null)
			pb.directory(workDir);
		pb.environment().putAll(environment);

		Process process;
		try
		{
			process = pb.start();
		}
		catch (IOException ex)
		{
			throw new PowerShellNotAvailableException("Cannot start " + exe, ex);
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getInputStream())
			{
				in.transferTo(output);
			}
			catch (IOException ex)
			{
				// the process was ended
			}
		}, "powershell-output");
		reader.start();
		try
		{
			process.getOutputStream().close();
			boolean finished = true;
			if (maxWait > 0)
				finished = process.waitFor(maxWait, TimeUnit.MILLISECONDS);
			else
				process.waitFor();
			if (!finished)
			{
				process.descendants().forEach(ProcessHandle::destroyForcibly);
				process.destroyForcibly().waitFor();
			}
			reader.join(1000);
			String text = output.toString(Charset.defaultCharset()).trim();
			if (!finished)
				return new PowerShellResponse(true, text, true, null);
			return new PowerShellResponse(process.exitValue() != 0, text, false, process.exitValue());
		}
		catch (InterruptedException | IOException ex)
		{
			process.destroyForcibly();
			return new PowerShellResponse(true, ex.toString(), false, null);
		}
	}

	@Override
	public void close()
	{
	}
}
