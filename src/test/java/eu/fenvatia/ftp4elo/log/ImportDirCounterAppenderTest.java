/*
 * Checks the per-job counter appender on a logger built as the daemon builds it. Errors logged on
 * a child of the job logger reach the appender: each one raises the error count, but two identical
 * messages leave one queue entry. An info event changes neither the error count nor the warn
 * count. The rolling log file receives the message too.
 */
package eu.fenvatia.ftp4elo.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import eu.fenvatia.ftp4elo.activeimport.ImportDir;

class ImportDirCounterAppenderTest
{
	@Test
	void errorOnJobLoggerRaisesErrorCounterAndQueue(@TempDir Path logDir) throws Exception
	{
		ImportDir importDir = new ImportDir();
		importDir.setAlias("CounterJob");

		// As the daemon's start does for every import dir
		File logFile = new File(logDir.toFile(), "CounterJob.log");
		// The file appender comes from LogbackHelper; the counter appender is attached next to it.
		ch.qos.logback.classic.Logger logger = LogbackHelper.createLoggerFor(importDir.getLoggerName(true), logFile.toString(), AppenderType.RollingFile, true);
		ImportDirCounterAppender appender = new ImportDirCounterAppender(importDir);
		logger.addAppender(appender);
		// Logback appenders drop events until started, so start must follow before anything is
		// logged.
		appender.start();

		// An action logs on a child of the job logger
		org.slf4j.Logger actionLogger = LoggerFactory.getLogger(importDir.getLoggerName() + ".SomeAction");
		actionLogger.error("Cannot import {}", "a.xml");
		actionLogger.error("Cannot import {}", "a.xml");
		actionLogger.info("Processing b.xml");

		assertEquals(2, importDir.getErrorCount());
		// The repeated message is queued only once, while both events are counted.
		assertEquals(1, importDir.getErrorQueue().size());
		assertEquals("Cannot import a.xml", importDir.getErrorQueue().peek());
		assertEquals(0, importDir.getWarnCount());
		assertTrue(Files.readString(logFile.toPath()).contains("Cannot import a.xml"));
	}
}
