package eu.fenvatia.ftp4elo.log;

/**
 * Kind of appender that {@link LogbackHelper#createLoggerFor(String, String, AppenderType)} attaches.
 */
public enum AppenderType
{
	/** Writes to the console (standard output). */
	Console,
	/** Writes to a file that rolls over daily. */
	RollingFile
}
