package eu.fenvatia.ftp4elo.activeimport.xml;

import java.io.File;
import java.util.Arrays;

/**
 * The meta document formats of a configuration: every *.xml file in the folder MetaDescriptors next to server.xml.
 */
public class XMLMetaDocumentFormatRegistry
{
	private final XMLMetaDocumentFormatCollection formats = new XMLMetaDocumentFormatCollection();

	public XMLMetaDocumentFormatRegistry(File serverXml) throws Exception
	{
		File dir = serverXml == null ? null : new File(serverXml.getAbsoluteFile().getParentFile(), "MetaDescriptors");
		File[] files = dir == null ? null : dir.listFiles((d, name) -> name.toLowerCase().endsWith(".xml"));
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files)
			this.formats.add(XMLMetaDocumentFormat.fromFile(f));
	}

	public XMLMetaDocumentFormatCollection getFormats()
	{
		return this.formats;
	}
}
