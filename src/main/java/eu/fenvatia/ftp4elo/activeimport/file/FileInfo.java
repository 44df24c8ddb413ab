package eu.fenvatia.ftp4elo.activeimport.file;

import java.io.File;
import java.util.HashMap;

/**
 * Reads information about a file as named values.
 */
public abstract class FileInfo {

	/**
	 * @param file the file
	 * @return the values, keyed by name
	 * @throws Exception when the file cannot be read
	 */
	public abstract HashMap<String, Object> getFileInfo(File file) throws Exception;

	/**
	 * @param file the file
	 * @return the implementation that reads this kind of file
	 */
	public static FileInfo getImpl(File file)
	{
		return new GenericFileInfo();
	}
}
