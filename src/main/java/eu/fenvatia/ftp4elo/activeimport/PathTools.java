package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;

/**
 * Helpers for search path lists (PATH, PSModulePath).
 */
public class PathTools {

	/**
	 * Appends a path to a path list, separated by the platform's path separator.
	 *
	 * @param pathList the list (may be empty)
	 * @param path the path to append
	 * @return the joined list
	 */
	public static String joinPath(String pathList, String path)
	{
		if (pathList == null || pathList.length() == 0)
			return path;
		if (path == null || path.length() == 0)
			return pathList;
		if (pathList.endsWith(File.pathSeparator))
			return pathList + path;
		return pathList + File.pathSeparator + path;
	}
}
