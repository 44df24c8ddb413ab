package eu.fenvatia.ftp4elo.log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

/**
 * Static helpers around the logback context: loading logback.xml, finding the files the loggers
 * write to, and creating loggers with their own appender at run time.
 */
public class LogbackHelper
{
	/** Line layout of the appenders created here (the same as in the shipped logback.xml). */
	public static final String DEFAULT_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{36} - %msg%n";

	/** Days a rolled-over log file is kept. */
	public static final int MAX_HISTORY = 30;

	private static LoggerContext getContext()
	{
		return (LoggerContext) LoggerFactory.getILoggerFactory();
	}

	/**
	 * Replaces the current logging setup by the one in the given logback.xml. Properties such as
	 * ${catalina.home} are resolved from the system properties.
	 */
	public static void configure(File logbackXml) throws JoranException
	{
		LoggerContext context = getContext();
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(context);
		context.reset();
		configurator.doConfigure(logbackXml);
	}

	/**
	 * Returns the file of the ROOT logger's first file appender, or null when ROOT writes to no
	 * file.
	 */
	public static File getRootLogFile()
	{
		return getAppenderFile(getContext().getLogger(Logger.ROOT_LOGGER_NAME));
	}

	/**
	 * Returns, for every logger that has a file appender of its own, the upper-case logger name
	 * mapped to the file of its first file appender. ROOT appears as "ROOT".
	 */
	public static HashMap<String, File> getAppenderFiles()
	{
		HashMap<String, File> ret = new HashMap<String, File>();
		for (Logger logger : getContext().getLoggerList())
		{
			File file = getAppenderFile(logger);
			if (file != null)
				ret.put(logger.getName().toUpperCase(), file);
		}
		return ret;
	}

	private static File getAppenderFile(Logger logger)
	{
		Iterator<Appender<ILoggingEvent>> it = logger.iteratorForAppenders();
		while (it.hasNext())
		{
			Appender<ILoggingEvent> appender = it.next();
			if (appender instanceof FileAppender)
			{
				String fileName = ((FileAppender<ILoggingEvent>) appender).getFile();
				if (fileName != null)
					return new File(fileName);
			}
		}
		return null;
	}

	/**
	 * Returns the logback logger of the given name ("ROOT" for the root logger).
	 */
	public static Logger getLogger(String name)
	{
		return getContext().getLogger(name);
	}

	/**
	 * Adds an appender of the given type to the named logger. The logger does not pass its events
	 * on to its parents' appenders.
	 *
	 * @param name logger name ("ROOT" for the root logger)
	 * @param fileName log file for {@link AppenderType#RollingFile}, ignored for the console
	 * @param type appender type
	 * @return the logger
	 */
	public static Logger createLoggerFor(String name, String fileName, AppenderType type)
	{
		return createLoggerFor(name, fileName, type, false);
	}

	/**
	 * Adds an appender of the given type to the named logger. Appenders the logger already has
	 * are kept.
	 *
	 * @param name logger name ("ROOT" for the root logger)
	 * @param fileName log file for {@link AppenderType#RollingFile}, ignored for the console
	 * @param type appender type
	 * @param additive true: the events also go to the appenders of the parent loggers (up to ROOT)
	 * @return the logger
	 */
	public static Logger createLoggerFor(String name, String fileName, AppenderType type, boolean additive)
	{
		LoggerContext context = getContext();

		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(context);
		encoder.setPattern(DEFAULT_PATTERN);
		encoder.start();

		OutputStreamAppender<ILoggingEvent> appender;
		if (type == AppenderType.RollingFile)
		{
			RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<ILoggingEvent>();
			fileAppender.setContext(context);
			fileAppender.setFile(fileName);
			fileAppender.setAppend(true);

			// a.log rolls over to a.2024-01-31.log
			String baseName = fileName.toLowerCase().endsWith(".log") ? fileName.substring(0, fileName.length() - 4) : fileName;
			TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<ILoggingEvent>();
			policy.setContext(context);
			policy.setParent(fileAppender);
			policy.setFileNamePattern(baseName + ".%d{yyyy-MM-dd}.log");
			policy.setMaxHistory(MAX_HISTORY);
			policy.start();
			fileAppender.setRollingPolicy(policy);
			appender = fileAppender;
		}
		else
		{
			appender = new ConsoleAppender<ILoggingEvent>();
			appender.setContext(context);
		}
		appender.setName(name + "-" + type);
		appender.setEncoder(encoder);
		appender.start();

		Logger logger = context.getLogger(name);
		logger.addAppender(appender);
		logger.setAdditive(additive);
		return logger;
	}
}
