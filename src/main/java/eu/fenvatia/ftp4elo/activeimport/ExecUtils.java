package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;

/**
 * Helpers around external programs.
 */
public class ExecUtils {

	/**
	 * Tells whether a program can be run by its name: an executable file at that path, or in one
	 * of the directories of PATH.
	 *
	 * @param command program name or path
	 * @return true if found
	 */
	public static boolean isCommandAvailable(String command)
	{
		if (command == null || command.length() == 0)
			return false;

		File file = new File(command);
		if (command.indexOf('/') != -1 || command.indexOf('\\') != -1)
			return file.isFile() && file.canExecute();

		String path = System.getenv("PATH");
		if (path == null)
			return false;

		for (String dir : path.split(File.pathSeparator))
		{
			if (dir.length() == 0)
				continue;
			File candidate = new File(dir, command);
			if (candidate.isFile() && candidate.canExecute())
				return true;
		}
		return false;
	}
}
