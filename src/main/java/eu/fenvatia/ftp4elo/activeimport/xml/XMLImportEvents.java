package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * The events of a document's import (script variable {@code ctx.Events}).
 */
public class XMLImportEvents {
}
