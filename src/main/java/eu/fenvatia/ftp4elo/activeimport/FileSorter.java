package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts files.
 */
public class FileSorter {

	/**
	 * Sorts the files in place by their modification time, oldest first.
	 *
	 * @param files the files
	 */
	public static void sortByLastModified(File[] files)
	{
		if (files != null)
			Arrays.sort(files, Comparator.comparingLong(File::lastModified));
	}
}
