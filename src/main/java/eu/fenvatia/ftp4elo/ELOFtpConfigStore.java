package eu.fenvatia.ftp4elo;

import eu.fenvatia.ftp4elo.security.CredentialStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * What the conf dir holds: the server configuration (the file named by the system property
 * catalina.config, default server.xml) and, when present, the credential store credentials.json.
 */
public class ELOFtpConfigStore {

	/** File name of the credential store in the conf dir */
	public static final String CREDENTIALS_FILE = "credentials.json";

	private ELOFtpConfig config;
	private CredentialStore credentials;

	/**
	 * Loads the configuration of a conf dir and makes it the current one.
	 * 
	 * @param confDir the conf dir
	 * @return the store
	 */
	public static ELOFtpConfigStore fromDir(File confDir) throws Exception {
		File configFile = new File(confDir, System.getProperty("catalina.config", "server.xml"));
		if (!configFile.isFile()) {
			throw new FileNotFoundException("No config file found (FileName := " + configFile.toString() + ")");
		}

		ELOFtpConfigStore ret = new ELOFtpConfigStore();
		ret.config = ELOFtpConfig.fromXmlFile(configFile);

		File credentialsFile = new File(confDir, CREDENTIALS_FILE);
		if (credentialsFile.isFile()) {
			ret.credentials = CredentialStore.fromFile(credentialsFile);
		}
		return ret;
	}

	public ELOFtpConfig getConfig() {
		return config;
	}

	/**
	 * @return the credential store, or null when the conf dir has none
	 */
	public CredentialStore getCredentials() {
		return credentials;
	}

	public void setCredentials(CredentialStore credentials) {
		this.credentials = credentials;
	}
}
