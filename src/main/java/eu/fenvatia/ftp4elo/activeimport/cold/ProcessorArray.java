/*
 * Builds one Processor for each file in configPath whose name contains "profile". The pattern file
 * comes from the profile, or else from the profile's file name with "profile" replaced by
 * "pattern". A profile whose pattern file is missing or fails to load is logged and skipped.
 * runBackground builds the list and starts watching on each processor, and stopBackground stops
 * them.
 */
package eu.fenvatia.ftp4elo.activeimport.cold;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorArray {

	protected String configPath = null;
	protected ArrayList<Processor> processors = new ArrayList<Processor>();
	
	// Log and sl4j stuff
	protected Logger logger =  LoggerFactory.getLogger(ProcessorArray.class);

	private void initArray ()
	{
		File[] files = new File(configPath).listFiles((dir, name) -> name.contains("profile"));
		for (int i = 0; i < files.length; i++ )
		{
			try {
				File patternFileName = new File(files[i].getName());
				Profile profile = Profile.fromFile(files[i]);
				
				if (profile.getPatternFileName() == null || profile.getPatternFileName().isEmpty())
					patternFileName = new File(patternFileName.getName().replace("profile", "pattern"));
				else
					patternFileName = new File(profile.getPatternFileName());
	
				// Only the name part is kept, so "sub/x.xml" resolves to x.xml beside the profile
				// file.
				if (patternFileName.isAbsolute() == false)
					patternFileName = new File (files[i].getParent(), patternFileName.getName());
				if (patternFileName.isFile() == false)
				{
					logger.info("Missing pattern file " + patternFileName);
					logger.info("Omitting setup for processor");
					continue;
				}
				PatternFile patternFile = PatternFile.fromFile(patternFileName);
				
				Processor processor = new Processor(profile, patternFile);
				processors.add(processor);
			}
			catch (Exception ex)
			{
				logger.error("Error initializing processor by profile file: " + files[i].getName() + "\r\n", ex);
			}
		}
	}
	
	public void runSequential ()
	{
		initArray();
	}
	
	public void runBackground ()
	{
		initArray();
		for(Processor proc : processors)
			proc.startWatch();
	}
	
	public void stopBackground ()
	{
		for (Processor proc:processors)
			proc.stopWatch();
	}
}
