package eu.fenvatia.ftp4elo.lpr;

import java.io.OutputStream;
import java.util.Map;

/**
 * One data file of a received print job. The extra data holds the queue name ("Queue"), the data file's name
 * ("DataFile"), the control file's lines ("ControlFile", when it came before the data) and whatever the handler
 * keeps there between its calls.
 */
public class LPRPrintJob {

	private final Map<String, Object> extraData;
	private final boolean postScript;
	private boolean deleteFiles;
	private OutputStream outputStream;

	LPRPrintJob(Map<String, Object> extraData, boolean postScript, boolean deleteFiles) {
		this.extraData = extraData;
		this.postScript = postScript;
		this.deleteFiles = deleteFiles;
	}

	public Map<String, Object> getExtraData() {
		return extraData;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	/**
	 * @return true when the control file asks to print the data as PostScript ('o') or the data starts with "%!"
	 */
	public boolean isPostScript() {
		return postScript;
	}

	/**
	 * @return true when the received data is not kept (the port's delete flag, or a job broken off)
	 */
	public boolean isDeleteFiles() {
		return deleteFiles;
	}

	void setDeleteFiles(boolean deleteFiles) {
		this.deleteFiles = deleteFiles;
	}
}
