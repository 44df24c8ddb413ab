package eu.fenvatia.ftp4elo.backup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * A host that tasks copy directories to (rsync over ssh): its id, server URL, login user and
 * private key.
 */
public class BackupTarget {

	private String id;
	private String serverURL;
	private String userName;
	private byte[] privateKey;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the server URL, e.g. ssh://host/; the host is the part between "://" and the next "/"
	 */
	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the content of the ssh private key file, or null
	 */
	public byte[] getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(byte[] privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * Writes the private key to a new temporary file that only the owner may read, as ssh requires.
	 * The file is deleted when the JVM exits.
	 * 
	 * @return the key file
	 */
	public File exportKeyFile() throws IOException {
		Path keyFile = Files.createTempFile("backup-" + id + "-", ".key");
		try {
			Files.setPosixFilePermissions(keyFile, PosixFilePermissions.fromString("rw-------"));
		} catch (UnsupportedOperationException ex) {
			// not a POSIX file system
		}
		Files.write(keyFile, privateKey);
		keyFile.toFile().deleteOnExit();
		return keyFile.toFile();
	}
}
