package eu.fenvatia.ftp4elo;

import eu.fenvatia.elo.easyapi.ELOIXConfig;

/**
 * One repository of the configuration: the connection settings plus its id, alias, type (ELO or
 * SAP), FTP root folder, logon groups and the credentials of an SAP index connector.
 */
public class ELOFtpIXConfig extends ELOIXConfig {

	/** Type of a repository server */
	public static final String TYPE_ELO = "ELO";
	/** Type of an SAP index connector */
	public static final String TYPE_SAP = "SAP";

	private String id;
	private String aliasName = "";
	private boolean enabled = true;
	private String type = TYPE_ELO;
	private String rootFolderID;
	private String logonGroups;
	private String httpUserName;
	private String httpPassword;
	private String sapRepositories;
	private transient ELOFtpIXConfig expandedConfig;

	public ELOFtpIXConfig() {
	}

	/**
	 * Copies every setting of another repository config; the expanded config is not copied.
	 * 
	 * @param other the config to copy
	 */
	public ELOFtpIXConfig(ELOFtpIXConfig other) {
		super(other);
		this.id = other.id;
		this.aliasName = other.aliasName;
		this.enabled = other.enabled;
		this.type = other.type;
		this.rootFolderID = other.rootFolderID;
		this.logonGroups = other.logonGroups;
		this.httpUserName = other.httpUserName;
		this.httpPassword = other.httpPassword;
		this.sapRepositories = other.sapRepositories;
	}

	/**
	 * @return the unique id of the repository entry
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the alias used in FTP logins (user@alias) and by import jobs; never null
	 */
	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return ELO or SAP
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the folder shown as the FTP archive root; null or empty: the repository root
	 */
	public String getRootFolderID() {
		return rootFolderID;
	}

	public void setRootFolderID(String rootFolderID) {
		this.rootFolderID = rootFolderID;
	}

	/**
	 * @return the groups (separated by ';') whose members may log in; empty: everybody
	 */
	public String getLogonGroups() {
		return logonGroups;
	}

	public void setLogonGroups(String logonGroups) {
		this.logonGroups = logonGroups;
	}

	public String getHttpUserName() {
		return httpUserName;
	}

	public void setHttpUserName(String httpUserName) {
		this.httpUserName = httpUserName;
	}

	public String getHttpPassword() {
		return httpPassword;
	}

	public void setHttpPassword(String httpPassword) {
		this.httpPassword = httpPassword;
	}

	/**
	 * @return further SAP repository names, separated by ','
	 */
	public String getSapRepositories() {
		return sapRepositories;
	}

	public void setSapRepositories(String sapRepositories) {
		this.sapRepositories = sapRepositories;
	}

	/**
	 * @return the copy with environment variables expanded, or null before the expansion
	 */
	public ELOFtpIXConfig getExpandedConfig() {
		return expandedConfig;
	}

	public void setExpandedConfig(ELOFtpIXConfig expandedConfig) {
		this.expandedConfig = expandedConfig;
	}

	/**
	 * @return the config to log in with: the expanded copy when there is one, else this one
	 */
	public ELOFtpIXConfig getLoginConfig() {
		return expandedConfig != null ? expandedConfig : this;
	}
}
