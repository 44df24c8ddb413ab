package eu.fenvatia.ftp4elo.sftp;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SFTP server: port and master password from the configuration, and the per-user home
 * directories and passwords that the daemon fills at start (keys are lower-case import dir aliases).
 */
public class SftpServerSettings {

	/** The SSH port */
	public static final int DEFAULT_PORT = 22;

	private boolean sftpEnabled = false;
	private int port = DEFAULT_PORT;
	private String masterPassword;
	private final Map<String, String> dirPasswords = new ConcurrentHashMap<String, String>();
	private final Map<String, Path> homeDirs = new ConcurrentHashMap<String, Path>();

	public boolean isSftpEnabled() {
		return sftpEnabled;
	}

	public void setSftpEnabled(boolean sftpEnabled) {
		this.sftpEnabled = sftpEnabled;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the configured port, or the SSH port when none is set
	 */
	public int getEffectivePort() {
		return port > 0 ? port : DEFAULT_PORT;
	}

	public boolean hasMasterPassword() {
		return masterPassword != null && masterPassword.length() > 0;
	}

	/**
	 * @return the password of every import dir user without its own password (may be encrypted)
	 */
	public String getMasterPassword() {
		return masterPassword;
	}

	public void setMasterPassword(String masterPassword) {
		this.masterPassword = masterPassword;
	}

	public Map<String, String> getDirPasswords() {
		return dirPasswords;
	}

	public Map<String, Path> getHomeDirs() {
		return homeDirs;
	}
}
