package eu.fenvatia.elo.easyapi;

/**
 * Connection settings of one repository server: the server URL, the service user and the
 * client's application id, language and country.
 */
public class ELOIXConfig {

	private String repositoryUrl;
	private String userName;
	private String password;
	private String applicationID;
	private String language;
	private String country;

	public ELOIXConfig() {
	}

	/**
	 * Copies the connection settings of another config.
	 * 
	 * @param other the config to copy
	 */
	public ELOIXConfig(ELOIXConfig other) {
		this.repositoryUrl = other.repositoryUrl;
		this.userName = other.userName;
		this.password = other.password;
		this.applicationID = other.applicationID;
		this.language = other.language;
		this.country = other.country;
	}

	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
