package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * Where a rule's data service gets its values: a SAP index connector answering XML, a JDBC data
 * source with a query file, or an HTTP service answering JSON (UDS, the default).
 */
public enum DataServiceType {
	SAPIdxConnector, JDBC, UDS
}
