package eu.fenvatia.ftp4elo.activeimport.xml;

import java.io.File;

/**
 * A meta file opened for a meta document format: the values its properties name are read through it.
 */
public interface IMetaFileReaderHandle
{
	File getFile();

	/** The value a format property names (section and name), or null when the file has none. */
	String getValue(String section, String name) throws Exception;
}
