package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for import actions. It sets up the logger, reads action parameters and offers file and
 * archive-path helpers.
 */
public abstract class ActionBase implements Action {
	
	protected Logger logger = null;
	protected Logger log = null;
	protected boolean sharedLogger = true;
	
	/**
	 * Inits the logger for this instance
	 */
	public void initLogger()
	{
		initLogger(null);
	}
	
	/**
	 * Inits the logger for this instance
	 * 
	 * @param importDir the import dir configuration
	 */
	protected void initLogger(ImportDir importDir)
	{
		// The logger is created only once. Later calls keep the first name, even when a different
		// import dir is passed.
		if (logger == null)
		{
			String className = null;
			
			// With an import dir, the logger name is the import dir's logger name, a dot, then
			// this class's canonical name. Without one, the name of ImportDir is used.
			if (importDir != null)
				className = importDir.getLoggerName() + "." + this.getClass().getCanonicalName(); 
			else
				className = ImportDir.class.getName();
			
			logger = LoggerFactory.getLogger(className);
			log = logger; 
			sharedLogger = false;
		}
	}
	
	/**
	 * Sets the logger for this action (has no effect).
	 * 
	 * @param logger the logger
	 */
	public void setLogger(Logger logger)
	{
	}
	
	/**
	 * Reads a boolean from the import action configuration
	 * 
	 * @param action import action
	 * @param name name of parameter to read
	 * @param def default value
	 * 
	 * @return the parameter value
	 */
	public boolean getBool(ImportAction action, String name, boolean def)
	{
		boolean ret = def;
		
		if (action.parameters().containsKey(name))
		{
			// Only "1" or "true" (any case) give true. Any other value that is present gives
			// false, not def.
			ret = action.parameters().get(name).compareToIgnoreCase("1") == 0 || action.parameters().get(name).compareToIgnoreCase("true") == 0;
		}
				
		return ret;
	}
	
	/**
	 * Reads an integer from the import action configuration
	 * 
	 * @param action import action
	 * @param name name of parameter to read
	 * @param def default value
	 * 
	 * @return the parameter value
	 */
	public int getInteger(ImportAction action, String name, int def)
	{
		int ret = def;
		
		if (action.parameters().containsKey(name))
		{
			try
			{
				// An empty or non-numeric value, or a non-String value, falls back to def.
				ret = Integer.parseInt(action.parameters().get(name));
			}
			catch (Exception ex)
			{
				ret = def;
			}
		}
				
		return ret;
	}
	
	/**
	 * Reads a string from the import action configuration
	 * 
	 * @param action import action 
	 * @param name name of parameter to read
	 * @param def default value
	 * 
	 * @return the parameter value
	 */
	public String getString(ImportAction action, String name, String def)
	{
		return action.getString(name, def);
	}
	
	/**
	 * Checks for exclusive access onto a file.
	 * 
	 * @param file input file
	 * 
	 * @return true if exclusive access to file is possible -> the file is not locked from another process 
	 */
	public boolean checkExclusiveAccess(File file)
	{
		return FileLockChecker.checkExclusiveAccess(file);
	}
	
	/**
	 * Resolves the date/guid placeholders or the expression in an archive sub dir.
	 * 
	 * @param archiveSubDir the archive sub dir
	 * @return the final archive subdir
	 */
	public String parseArchiveSubDir(String archiveSubDir) throws Exception
	{
		if (archiveSubDir != null && archiveSubDir.length() > 0)
		{
			// Plain strings get #placeholder substitution. Expressions are evaluated instead, and
			// no placeholders are replaced in them.
			if (ExpressionParser.isExpression(archiveSubDir) == false)
			{				
				Date now = new Date();

				GregorianCalendar gcal = new GregorianCalendar();
				gcal.setTime(now);

				String placeHolders[] = { "yyyy", "MM", "dd", "HH", "mm", "ss", "ms", "guid" };
				String values[] = new String[placeHolders.length];

				values[0] = Integer.toString(gcal.get(Calendar.YEAR));
				// Calendar months start at zero, hence +1.
				values[1] = Integer.toString(gcal.get(Calendar.MONTH) + 1);
				values[2] = Integer.toString(gcal.get(Calendar.DAY_OF_MONTH));

				values[3] = Integer.toString(gcal.get(Calendar.HOUR_OF_DAY));
				values[4] = Integer.toString(gcal.get(Calendar.MINUTE));
				values[5] = Integer.toString(gcal.get(Calendar.SECOND));
				values[6] = Integer.toString(gcal.get(Calendar.MILLISECOND));
				values[7] = UUID.randomUUID().toString();

				for (int i = 0; i < placeHolders.length; i++)
				{
					// One-character values get a leading zero, so month 3 becomes "03".
					if (values[i].length() == 1)
						values[i] = "0" + values[i];

					// Placeholders match case-sensitively, so "#MM" is the month and "#mm" the
					// minute.
					archiveSubDir = archiveSubDir.replace("#" + placeHolders[i], values[i]);
				}
				
				return archiveSubDir;
			}
			else
			{
				return ExpressionParser.EvalAsString(archiveSubDir, new ExpressionDictionary());
			}
		}
		else
			return archiveSubDir;
	}	
	
	/**
	 * Recursively lists all files in the input directory.
	 * 
	 * @param inputDir input directory
	 * @param filter filter
	 * @param recursive recursive operation ?
	 * 
	 * @return Returns a list with files.
	 */
	public static File[] listFiles(File inputDir, FilenameFilter filter, boolean recursive)
	{
		List<File> list = new ArrayList<File>();

		listFilesInternal(inputDir, filter, recursive, list);

		return list.toArray(new File[0]);
	}

	/**
	 * Internal method to recursive list files...<P>
	 * 
	 * @param inputDir input directory
	 * @param filter filter
	 * @param recursive recursive operation ?
	 * @param list list with result
	 */
	private static void listFilesInternal(File inputDir, FilenameFilter filter, boolean recursive, List<File> list)
	{
		// Directories are only descended into, never added. The filter gets the parent directory
		// and the file name.
		for (File file : inputDir.listFiles())
		{
			if (file.isDirectory())
			{
				if (recursive == true)
					listFilesInternal(file, filter, recursive, list);
			}
			else
			{
				// A null filter accepts every file.
				if (filter == null || filter.accept(inputDir, file.getName()))
					list.add(file);
			}
		}
	}

}
