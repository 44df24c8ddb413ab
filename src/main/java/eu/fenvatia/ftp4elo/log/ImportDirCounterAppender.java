package eu.fenvatia.ftp4elo.log;

import java.util.Queue;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

/**
 * Appender on an import dir's job logger: every WARN or ERROR event raises the dir's warn or error
 * counter and puts its message into the dir's warn or error history, which the status page shows.
 * The history keeps each message once and at most {@link ELOFtpGlobals#MAX_ERROR_BACKLOG}
 * messages; the oldest is dropped first.
 */
public class ImportDirCounterAppender extends AppenderBase<ILoggingEvent>
{
	private ImportDir importDir = null;

	public ImportDirCounterAppender(ImportDir importDir)
	{
		this.importDir = importDir;
		this.setName("ImportDirCounter-" + importDir.getAlias());
		this.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
	}

	@Override
	protected void append(ILoggingEvent event)
	{
		if (event.getLevel() == Level.ERROR)
		{
			importDir.incErrorCount();
			addToQueue(importDir.getErrorQueue(), event.getFormattedMessage());
		}
		else if (event.getLevel() == Level.WARN)
		{
			importDir.incWarnCount();
			addToQueue(importDir.getWarnQueue(), event.getFormattedMessage());
		}
	}

	private static void addToQueue(Queue<String> queue, String msg)
	{
		if ((msg == null) || (msg.length() == 0))
			return;
		synchronized (queue)
		{
			if (queue.contains(msg))
				return;
			if (queue.size() >= ELOFtpGlobals.MAX_ERROR_BACKLOG)
				queue.poll();
			queue.add(msg);
		}
	}
}
