package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;

/**
 * The meta document formats of a registry, in file name order.
 */
public class XMLMetaDocumentFormatCollection extends ArrayList<XMLMetaDocumentFormat>
{
	private static final long serialVersionUID = 1L;

	/** The format with this id (compared without regard to case), or null. */
	public XMLMetaDocumentFormat getById(String id)
	{
		for (XMLMetaDocumentFormat format : this)
			if (format.getId().equalsIgnoreCase(id))
				return format;
		return null;
	}
}
