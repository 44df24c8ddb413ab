package eu.fenvatia.monitoring.schema;

/**
 * How serious a fired trigger is.
 */
public enum EscalationLevel {
	Warn,
	Error
}
