package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.Writer;
import java.util.Map;

import org.slf4j.Logger;

/**
 * What {@link ExecHelper} runs: a command line, its working directory, a timeout, extra
 * environment variables, and where the program's output goes (a writer and/or a logger).
 */
public class ExecSettings {

	private String cmd = null;
	private Writer writer = null;
	private File workingDirectory = null;
	private int timeout = -1;
	private Map<String, String> environment = null;
	private Logger logger = null;

	/** @return the command line (program and arguments, split as a shell would) */
	public String getCmd()
	{
		return cmd;
	}

	public void setCmd(String cmd)
	{
		this.cmd = cmd;
	}

	/** @return the writer that gets the output lines, or null */
	public Writer getWriter()
	{
		return writer;
	}

	public void setWriter(Writer writer)
	{
		this.writer = writer;
	}

	/** @return the working directory, or null for the current one */
	public File getWorkingDirectory()
	{
		return workingDirectory;
	}

	public void setWorkingDirectory(File workingDirectory)
	{
		this.workingDirectory = workingDirectory;
	}

	/** @return timeout in seconds, -1 (or less than 1) for none */
	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	/** @return variables added to the inherited environment, or null */
	public Map<String, String> getEnvironment()
	{
		return environment;
	}

	public void setEnvironment(Map<String, String> environment)
	{
		this.environment = environment;
	}

	/** @return the logger that gets the output lines, or null */
	public Logger getLogger()
	{
		return logger;
	}

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}
}
