package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.HashMap;

/**
 * Values the event scripts of one rule share across the documents of one run (script variable
 * {@code session}).
 */
public class XMLImportSession extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
