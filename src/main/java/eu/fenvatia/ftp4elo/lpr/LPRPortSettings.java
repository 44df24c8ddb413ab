package eu.fenvatia.ftp4elo.lpr;

/**
 * One LPR (RFC 1179) listener: port, queue name, the folder print jobs are written to and whether
 * received jobs are deleted instead of kept.
 */
public class LPRPortSettings {

	/** The LPD port of RFC 1179 */
	public static final int DEFAULT_PORT = 515;

	private boolean enabled = true;
	private int port = DEFAULT_PORT;
	private String queueName;
	private String outputDir;
	private boolean deleteFiles = false;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the queue name jobs are accepted for; null or empty accepts every queue
	 */
	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * @return the folder the received print files are written to
	 */
	public String getOutputDir() {
		return outputDir;
	}

	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	/**
	 * @return true when received jobs are deleted instead of kept
	 */
	public boolean isDeleteFiles() {
		return deleteFiles;
	}

	public void setDeleteFiles(boolean deleteFiles) {
		this.deleteFiles = deleteFiles;
	}
}
