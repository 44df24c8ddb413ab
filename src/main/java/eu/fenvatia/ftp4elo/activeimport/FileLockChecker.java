package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check if a file is locked or not...
 */
public class FileLockChecker {

	/** logger for enhanced debugging */
	protected static Logger log = LoggerFactory.getLogger(FileLockChecker.class);
		
	/**
	 * Checks for exclusive access onto a file.
	 * 
	 * @param file input file
	 * 
	 * @return true if exclusive access to file is possible -> the file is not locked from another process 
	 */
	public static boolean checkExclusiveAccess(File file)
	{
		// Defaults: no zero-length check, and a read-only file is made writable.
		return checkExclusiveAccess(file, false, true);
	}
	
	/**
	 * Checks for exclusive access onto a file.
	 * 
	 * @param file input file
	 * @param nullByteCheck check for zero byte size
	 * 
	 * @return true if exclusive access to file is possible -> the file is not locked from another process 
	 */
	public static boolean checkExclusiveAccess(File file, boolean nullByteCheck)
	{
		return checkExclusiveAccess(file, nullByteCheck, true);
	}
	
	/**
	 * Checks for exclusive access onto a file.
	 * 
	 * @param file input file
	 * @param nullByteCheck check for zero byte size
	 * @param writeCheck make a read-only file writable before checking
	 * 
	 * @return true if exclusive access to file is possible -> the file is not locked from another process 
	 */
	public static boolean checkExclusiveAccess(File file, boolean nullByteCheck, boolean writeCheck)
	{
		boolean ret = false;
		
		RandomAccessFile raf = null;
		
		try
		{
			// An empty file counts as not accessible, for example one still being created.
			if (nullByteCheck && file.length() == 0)
			{
				return false;
			}
		
			try
			{
				// A failure to make the file writable is only logged. The open below then decides
				// the result.
				if (writeCheck && !file.canWrite())
					file.setWritable(true);
			}
			catch (Exception ex)
			{
				if (log.isErrorEnabled())
					log.error("Cannot set writeable access for file " + file.getName(), ex);
			}

			// "rw" fails on read-only files. A missing file is created by this open.
			raf = new RandomAccessFile(file, "rw");
			
			// Locks the whole file range. tryLock() answers null at once when another process holds
			// a lock. Only acquiring it matters, so it is released at once.
			FileLock lock = raf.getChannel().tryLock(0L, Long.MAX_VALUE, false);
			if (lock == null)
				return false;
			lock.release();
			
			ret = true;
		}
		catch (Exception ex)
		{
			// Any failure is logged at info level and reported as false.
			if (log.isInfoEnabled())
				log.info("Exclusive access check error message: ", ex);
			
			ret = false;
		}
		finally
		{
			if (raf != null)
			{
				try
				{
					raf.close();
				}
				catch (IOException e)
				{
					// nothing...
				}
			}
		}
	
		return ret;
	}
	
}
