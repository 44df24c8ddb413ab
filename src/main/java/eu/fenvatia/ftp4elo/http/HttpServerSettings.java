package eu.fenvatia.ftp4elo.http;

/**
 * The embedded web server: the connectors (HTTP, SSL, proxy) with their ports, the base folder,
 * the admin user and the development mode. Null flags count as off, null ports as not set.
 */
public class HttpServerSettings {

	private boolean enabled = false;
	private Boolean httpConnectorEnabled;
	private Boolean sslConnectorEnabled;
	private Boolean proxyPortEnabled;
	private Integer port;
	private Integer sslPort;
	private Integer proxyPort;
	private String proxyName;
	private Boolean developmentMode;
	private String serverRoot;
	private String userName;
	private String password;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean getHttpConnectorEnabled() {
		return httpConnectorEnabled;
	}

	public void setHttpConnectorEnabled(Boolean httpConnectorEnabled) {
		this.httpConnectorEnabled = httpConnectorEnabled;
	}

	public Boolean getSslConnectorEnabled() {
		return sslConnectorEnabled;
	}

	public void setSslConnectorEnabled(Boolean sslConnectorEnabled) {
		this.sslConnectorEnabled = sslConnectorEnabled;
	}

	public Boolean getProxyPortEnabled() {
		return proxyPortEnabled;
	}

	public void setProxyPortEnabled(Boolean proxyPortEnabled) {
		this.proxyPortEnabled = proxyPortEnabled;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public Integer getSslPort() {
		return sslPort;
	}

	public void setSslPort(Integer sslPort) {
		this.sslPort = sslPort;
	}

	public Integer getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(Integer proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyName() {
		return proxyName;
	}

	public void setProxyName(String proxyName) {
		this.proxyName = proxyName;
	}

	public Boolean getDevelopmentMode() {
		return developmentMode;
	}

	public void setDevelopmentMode(Boolean developmentMode) {
		this.developmentMode = developmentMode;
	}

	/**
	 * @return the web server's base folder; empty means the temp folder
	 */
	public String getServerRoot() {
		return serverRoot;
	}

	public void setServerRoot(String serverRoot) {
		this.serverRoot = serverRoot;
	}

	/**
	 * @return the admin user registered in the credential store, or null
	 */
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the admin user's password (clear or encrypted)
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
