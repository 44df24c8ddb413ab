/*
 * Builds one gs command line from the option list of a GhostscriptSettings and runs it to merge
 * PDF files into a target file. Instances are made through newInstance, and clipPages reads the
 * option list at each call, so options rebuilt with refreshCommands apply to the next run.
 */
package eu.fenvatia.elo.easyapi.postscript;

import eu.fenvatia.ftp4elo.activeimport.ExecHelper;

import java.io.File;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs Ghostscript (gs).
 */
public class GhostscriptWrapper {
	private static final Logger logger = LoggerFactory.getLogger(GhostscriptWrapper.class);
	private final GhostscriptSettings settings;

	private GhostscriptWrapper(GhostscriptSettings settings) {
		this.settings = settings;
	}

	public static GhostscriptWrapper newInstance(GhostscriptSettings settings) {
		return new GhostscriptWrapper(settings);
	}

	/** Writes the pages of the files, in order, into one PDF file; true when it was written. */
	public boolean clipPages(File[] files, File target) throws Exception {
		StringBuilder cmd = new StringBuilder("gs");
		for (String option : settings.getCommands())
			cmd.append(' ').append(option);
		cmd.append(" \"-sOutputFile=").append(target.getAbsolutePath()).append('"');
		for (File file : files)
			cmd.append(" \"").append(file.getAbsolutePath()).append('"');
		StringWriter output = new StringWriter();
		// Success needs both a zero exit code and the target existing as a regular file; on a
		// nonzero code the captured output is logged.
		int exit = ExecHelper.execCommand(cmd.toString(), output, null, -1, null).getExitCode();
		if (exit != 0)
			logger.error("Ghostscript failed (" + exit + "): " + output);
		return exit == 0 && target.isFile();
	}
}
