package eu.fenvatia.ftp4elo.activeimport.backup;

import java.io.PrintWriter;

/**
 * Where and how {@link RsyncWrapper} copies: the ssh user, host (optionally "host:port"), private
 * key file, whether the host key must already be known, and the writer that gets rsync's output.
 */
public class RsyncSettings {

	private String userName;
	private String hostName;
	private String keyFileName;
	private boolean strictHostKeyCheck = true;
	private PrintWriter logWriter;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the host, e.g. "backup.example.org" or "backup.example.org:2222"
	 */
	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @return the ssh private key file, or null for ssh's own keys
	 */
	public String getKeyFileName() {
		return keyFileName;
	}

	public void setKeyFileName(String keyFileName) {
		this.keyFileName = keyFileName;
	}

	/**
	 * @return true when the host's key must already be in the known hosts of ssh
	 */
	public boolean isStrictHostKeyCheck() {
		return strictHostKeyCheck;
	}

	public void setStrictHostKeyCheck(boolean strictHostKeyCheck) {
		this.strictHostKeyCheck = strictHostKeyCheck;
	}

	/**
	 * @return the writer that gets rsync's output, or null
	 */
	public PrintWriter getLogWriter() {
		return logWriter;
	}

	public void setLogWriter(PrintWriter logWriter) {
		this.logWriter = logWriter;
	}
}
