/*
 * Holds the folders and switches of one processor run. setMasterDir derives all five folder paths
 * from one input path. It must be called before mkdirs, because until then the folders are null
 * and new File throws on a null path.
 */
package eu.fenvatia.ftp4elo.activeimport.cold;

import java.io.File;

/**
 * Folders and switches of one processor run. The master dir is the input dir; the others are its sub-folders
 * output, error, archive and temp.
 */
public class Profile {
	protected String inputDir;
	protected String outputDir;
	protected String errorDir;
	protected String archiveDir;
	protected String tempDir;
	/**
	 * Only a getter reads this here; it stays null unless it is set through the protected field.
	 */
	protected String zipFileFilter;
	/**
	 * The five switches start false, and only their setters change them.
	 */
	protected boolean writeMetaFile;
	protected boolean fullText;
	protected boolean clipPages;
	protected boolean unclipPages;
	protected boolean convertToPDFA;

	public void setMasterDir(String masterDir) {
		this.inputDir = masterDir;
		// For example, "/data/in" gives "/data/in/output" and, in the same way, the error, archive
		// and temp paths on the platform's separator.
		this.outputDir = new File(masterDir, "output").getPath();
		this.errorDir = new File(masterDir, "error").getPath();
		this.archiveDir = new File(masterDir, "archive").getPath();
		this.tempDir = new File(masterDir, "temp").getPath();
	}

	/** Makes the output, error, archive and temp folders. */
	public void mkdirs() {
		// File.mkdirs returns false both for an existing folder and for one it cannot make. The
		// result is not checked, so both cases pass without notice.
		for (String dir : new String[] { outputDir, errorDir, archiveDir, tempDir })
			new File(dir).mkdirs();
	}

	public String getInputDir() {
		return inputDir;
	}

	public String getOutputDir() {
		return outputDir;
	}

	public String getErrorDir() {
		return errorDir;
	}

	public String getArchiveDir() {
		return archiveDir;
	}

	public String getTempDir() {
		return tempDir;
	}

	public String getZipFileFilter() {
		return zipFileFilter;
	}

	public boolean isWriteMetaFile() {
		return writeMetaFile;
	}

	public void setWriteMetaFile(boolean writeMetaFile) {
		this.writeMetaFile = writeMetaFile;
	}

	public boolean isFullText() {
		return fullText;
	}

	public void setFullText(boolean fullText) {
		this.fullText = fullText;
	}

	public boolean isClipPages() {
		return clipPages;
	}

	public void setClipPages(boolean clipPages) {
		this.clipPages = clipPages;
	}

	public boolean isUnclipPages() {
		return unclipPages;
	}

	public void setUnclipPages(boolean unclipPages) {
		this.unclipPages = unclipPages;
	}

	public boolean isConvertToPDFA() {
		return convertToPDFA;
	}

	public void setConvertToPDFA(boolean convertToPDFA) {
		this.convertToPDFA = convertToPDFA;
	}
}
