package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;

/**
 * A folder path of an import rule, one element per level; the document is filed below it, and
 * further structures become references.
 */
public class XMLStructure extends ArrayList<XMLStructureElement> {

	private static final long serialVersionUID = 1L;
}
