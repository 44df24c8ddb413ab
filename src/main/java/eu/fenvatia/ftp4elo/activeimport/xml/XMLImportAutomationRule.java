package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * The automation rule behind a file handle that the automation service hands in without a file.
 */
public class XMLImportAutomationRule {
}
