package eu.fenvatia.ftp4elo.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

/**
 * Per-file log of one meta file: while attached to ROOT it collects the events that carry the same
 * MDC values (import dir alias and path) as the thread that created it, and {@link #close()} writes
 * them to {@code <meta file>.log} next to the meta file.
 */
public class BufferedMDCAppender extends AppenderBase<ILoggingEvent>
{
	/** Line layout of the per-file log. */
	public static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level %logger{36} - %msg%n";

	private static final org.slf4j.Logger log = LoggerFactory.getLogger(BufferedMDCAppender.class);

	private File logFile = null;
	private Map<String, String> mdcValues = null;
	private StringBuilder buffer = new StringBuilder();
	private PatternLayout layout = null;

	public BufferedMDCAppender(File metaFile)
	{
		this.logFile = new File(metaFile.getParentFile(), metaFile.getName() + ".log");
		Map<String, String> mdc = MDC.getCopyOfContextMap();
		this.mdcValues = (mdc != null) ? mdc : new HashMap<String, String>();

		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		this.setContext(context);
		this.setName("BufferedMDC-" + this.logFile.getName());
		layout = new PatternLayout();
		layout.setContext(context);
		layout.setPattern(PATTERN);
	}

	/**
	 * Starts collecting: attaches this appender to the ROOT logger.
	 */
	public void appendToRoot()
	{
		layout.start();
		this.start();
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(this);
	}

	@Override
	protected void append(ILoggingEvent event)
	{
		Map<String, String> eventMdc = event.getMDCPropertyMap();
		for (Map.Entry<String, String> entry : mdcValues.entrySet())
		{
			if (eventMdc == null || !entry.getValue().equals(eventMdc.get(entry.getKey())))
				return;
		}
		buffer.append(layout.doLayout(event));
	}

	/**
	 * Stops collecting, detaches from ROOT and appends the collected lines to the log file. Nothing
	 * is written when no line was collected.
	 */
	public void close()
	{
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		context.getLogger(Logger.ROOT_LOGGER_NAME).detachAppender(this);
		this.stop();
		layout.stop();

		String text;
		synchronized (this)
		{
			text = buffer.toString();
			buffer.setLength(0);
		}
		if (text.length() == 0)
			return;

		try (OutputStream os = new FileOutputStream(logFile, true))
		{
			os.write(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException ex)
		{
			log.error("Cannot write log file " + logFile.toString(), ex);
		}
	}

	public File getLogFile()
	{
		return logFile;
	}
}
