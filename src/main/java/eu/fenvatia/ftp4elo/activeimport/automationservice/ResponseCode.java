package eu.fenvatia.ftp4elo.activeimport.automationservice;

/**
 * The result code of a registered server function's answer (SimpleListResult).
 */
public enum ResponseCode {
	OK, ERROR
}
