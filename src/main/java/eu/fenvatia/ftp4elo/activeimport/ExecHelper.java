package eu.fenvatia.ftp4elo.activeimport;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Runs external programs.
 */
public class ExecHelper {

	/**
	 * Runs a command line.
	 *
	 * @param cmd program and arguments, split as a shell would
	 * @param writer gets the output lines (stdout and stderr), or null
	 * @param workDir working directory, or null
	 * @param timeout timeout in seconds, -1 for none
	 * @param environment variables added to the inherited environment, or null
	 * @return the exit code
	 * @throws Exception when the program cannot be started or runs longer than the timeout
	 */
	public static ExecResult execCommand(String cmd, Writer writer, File workDir, int timeout, Map<String, String> environment) throws Exception
	{
		return execCommand(cmd, writer, workDir, timeout, environment, null);
	}

	/**
	 * Runs a command line.
	 *
	 * @param cmd program and arguments, split as a shell would
	 * @param writer gets the output lines (stdout and stderr), or null
	 * @param workDir working directory, or null
	 * @param timeout timeout in seconds, -1 for none
	 * @param environment variables added to the inherited environment, or null
	 * @param logger gets the output lines at info level, or null
	 * @return the exit code
	 * @throws Exception when the program cannot be started or runs longer than the timeout
	 */
	public static ExecResult execCommand(String cmd, Writer writer, File workDir, int timeout, Map<String, String> environment, Logger logger) throws Exception
	{
		ExecSettings settings = new ExecSettings();
		settings.setCmd(cmd);
		settings.setWriter(writer);
		settings.setWorkingDirectory(workDir);
		settings.setTimeout(timeout);
		settings.setEnvironment(environment);
		settings.setLogger(logger);
		return execCommand(settings);
	}

	/**
	 * Runs the command line of the settings.
	 *
	 * @param settings what to run
	 * @return the exit code
	 * @throws Exception when the program cannot be started or runs longer than the timeout
	 */
	public static ExecResult execCommand(ExecSettings settings) throws Exception
	{
		List<String> command = splitCommandLine(settings.getCmd());
		if (command.isEmpty())
			throw new IllegalArgumentException("Empty command line");

		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		if (settings.getWorkingDirectory() != null)
			pb.directory(settings.getWorkingDirectory());
		if (settings.getEnvironment() != null)
			pb.environment().putAll(settings.getEnvironment());

		Process process = pb.start();
		process.getOutputStream().close();

		final Writer writer = settings.getWriter();
		final Logger logger = settings.getLogger();
		Thread reader = new Thread(() -> {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset())))
			{
				String line;
				while ((line = br.readLine()) != null)
				{
					if (writer != null)
					{
						writer.write(line + System.lineSeparator());
						writer.flush();
					}
					if (logger != null && logger.isInfoEnabled())
						logger.info(line);
				}
			}
			catch (Exception ex)
			{
				if (logger != null)
					logger.warn("Error reading program output: " + ex.getMessage());
			}
		}, "exec-output");
		reader.setDaemon(true);
		reader.start();

		if (settings.getTimeout() > 0)
		{
			if (!process.waitFor(settings.getTimeout(), TimeUnit.SECONDS))
			{
				process.destroyForcibly();
				reader.join(1000);
				throw new Exception("Program " + command.get(0) + " did not finish within " + settings.getTimeout() + " seconds");
			}
		}
		else
		{
			process.waitFor();
		}
		reader.join();

		return new ExecResult(process.exitValue());
	}

	/**
	 * Splits a command line into program and arguments as a shell would: whitespace separates,
	 * double or single quotes keep text together (and are removed), \" is a literal quote. Other
	 * backslashes are kept, so Windows paths pass unchanged.
	 *
	 * @param cmd command line
	 * @return the parts
	 */
	public static List<String> splitCommandLine(String cmd)
	{
		List<String> ret = new ArrayList<String>();
		if (cmd == null)
			return ret;

		StringBuilder current = new StringBuilder();
		boolean inPart = false;
		char quote = 0;

		for (int i = 0; i < cmd.length(); i++)
		{
			char c = cmd.charAt(i);
			if (c == '\\' && i + 1 < cmd.length() && cmd.charAt(i + 1) == '"' && quote != '\'')
			{
				current.append('"');
				inPart = true;
				i++;
			}
			else if (quote != 0)
			{
				if (c == quote)
					quote = 0;
				else
					current.append(c);
			}
			else if (c == '"' || c == '\'')
			{
				quote = c;
				inPart = true;
			}
			else if (Character.isWhitespace(c))
			{
				if (inPart)
				{
					ret.add(current.toString());
					current.setLength(0);
					inPart = false;
				}
			}
			else
			{
				current.append(c);
				inPart = true;
			}
		}

		if (quote != 0)
			throw new IllegalArgumentException("Unbalanced quotes in command line: " + cmd);
		if (inPart)
			ret.add(current.toString());

		return ret;
	}
}
