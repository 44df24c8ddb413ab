package eu.fenvatia.ftp4elo.activeimport.cold;

import eu.fenvatia.serialization.xml.XMLArray;
import eu.fenvatia.serialization.xml.XMLArrayItem;
import eu.fenvatia.serialization.xml.XMLSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The document types of a pattern file, in the order they are tried.
 */
public class PatternFile {
	protected List<DocType> docTypes = new ArrayList<>();

	public static PatternFile fromFile(File file) throws Exception {
		return XMLSerializer.fromFile(file, PatternFile.class);
	}

	@XMLArray("doctypes")
	@XMLArrayItem("doctype")
	public List<DocType> getDocTypes() {
		return docTypes;
	}
}
