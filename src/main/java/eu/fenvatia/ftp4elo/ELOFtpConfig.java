/*
 * Parses a server.xml into the settings for the FTP, HTTP, SFTP and LPR listeners, repositories,
 * import dirs, data sources, backup targets, tasks and monitoring alerts. fromXmlFile fills an
 * instance: it records the file and its folder first, because read resolves relative paths against
 * confDir, then publishes the result in the static currentConfig that getCurrentConfig and
 * getSingleton both return. read takes the first element of each section name and keeps the field
 * defaults when a section or attribute is missing. The list getters hand out the live lists that
 * read appended to.
 */
package eu.fenvatia.ftp4elo;

import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.backup.BackupTarget;
import eu.fenvatia.ftp4elo.backup.BackupTargetList;
import eu.fenvatia.ftp4elo.backup.BackupTargetMapping;
import eu.fenvatia.ftp4elo.http.HttpServerSettings;
import eu.fenvatia.ftp4elo.lpr.LPRPortSettings;
import eu.fenvatia.ftp4elo.sftp.SftpServerSettings;
import eu.fenvatia.ftp4elo.sql.DataSourceConfig;
import eu.fenvatia.ftp4elo.tasks.TaskItem;
import eu.fenvatia.monitoring.schema.Alert;
import eu.fenvatia.monitoring.schema.Configuration;

import static eu.fenvatia.serialization.xml.XMLSerializer.children;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The server configuration (server.xml): FTP, SFTP, HTTP and LPR listeners, repositories, import
 * dirs, data sources, backup targets, tasks and monitoring alerts. The last loaded configuration
 * is the current one of the process.
 */
public class ELOFtpConfig {

	/**
	 * volatile so a configuration published by fromXmlFile on one thread is seen by threads
	 * calling getCurrentConfig; null until the first load.
	 */
	private static volatile ELOFtpConfig currentConfig = null;

	private File xmlFile;
	/**
	 * Base folder for resolvePath; it must be set before read runs.
	 */
	private File confDir;

	/**
	 * Stays false without an ftp element; with one, FTP is on unless its enabled attribute says
	 * otherwise.
	 */
	private boolean ftpEnabled = false;
	private int port = 21;
	private String homeDir = "/";
	/**
	 * Defaults to the JVM temp folder; when an ftp element is present the value passes through
	 * resolvePath, so tempDir="tmp" beside /etc/app/server.xml becomes /etc/app/tmp.
	 */
	private String tempDir = System.getProperty("java.io.tmpdir");
	private String userPartDelimiter = "@";
	private String passiveAddress = "";
	private String passiveAddressExternal = "";
	private String passivePorts = "";
	private String keystoreFile = "";
	private String keystorePassword = "";
	private boolean requireSSL = false;

	private HttpServerSettings httpServerSettings = new HttpServerSettings();
	private SftpServerSettings sftpServerSettings = null;
	private final List<LPRPortSettings> lprPorts = new ArrayList<LPRPortSettings>();
	private final RepositoryList repositories = new RepositoryList();
	private final ImportDirList importDirs = new ImportDirList();
	private final List<DataSourceConfig> dataSourceConfigs = new ArrayList<DataSourceConfig>();
	private final BackupTargetList backupTargets = new BackupTargetList();
	private final List<TaskItem> tasks = new ArrayList<TaskItem>();
	/**
	 * Null without a monitoring element; an element with no alert children gives a Configuration
	 * with no alerts.
	 */
	private Configuration monitoringConfig = null;

	/**
	 * @return the configuration loaded last
	 */
	public static ELOFtpConfig getCurrentConfig() {
		return currentConfig;
	}

	/**
	 * @return the configuration loaded last (same as getCurrentConfig())
	 */
	public static ELOFtpConfig getSingleton() {
		return currentConfig;
	}

	/**
	 * Loads a server.xml and makes it the current configuration. Relative folder paths in it
	 * (import dir path, LPR outputDir, FTP tempDir, HTTP serverRoot) count from the file's folder.
	 * 
	 * @param file the server.xml
	 * @return the configuration
	 */
	public static ELOFtpConfig fromXmlFile(File file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = dbf.newDocumentBuilder().parse(file);

		ELOFtpConfig config = new ELOFtpConfig();
		// getAbsoluteFile comes first so getParentFile yields a folder even for a bare
		// "server.xml", whose parent would otherwise be null.
		config.xmlFile = file.getAbsoluteFile();
		config.confDir = config.xmlFile.getParentFile();
		config.read(doc.getDocumentElement());

		// The instance is published only after read has finished; a parse or number error throws
		// before this and leaves the previous current configuration in place.
		currentConfig = config;
		return config;
	}

	private void read(Element root) {
		Element ftp = child(root, "ftp");
		if (ftp != null) {
			ftpEnabled = bool(ftp, "enabled", true);
			// A non-numeric port throws NumberFormatException out of fromXmlFile.
			port = integer(ftp, "port", port);
			homeDir = attr(ftp, "homeDir", homeDir);
			tempDir = resolvePath(attr(ftp, "tempDir", tempDir));
			userPartDelimiter = attr(ftp, "userPartDelimiter", userPartDelimiter);
			passiveAddress = attr(ftp, "passiveAddress", passiveAddress);
			passiveAddressExternal = attr(ftp, "passiveAddressExternal", passiveAddressExternal);
			passivePorts = attr(ftp, "passivePorts", passivePorts);
			keystoreFile = attr(ftp, "keystoreFile", keystoreFile);
			keystorePassword = attr(ftp, "keystorePassword", keystorePassword);
			requireSSL = bool(ftp, "requireSSL", false);
		}

		Element http = child(root, "http");
		if (http != null) {
			// The existing settings object is changed in place; optional attributes that are
			// missing are passed on as null rather than given a default here.
			HttpServerSettings hs = httpServerSettings;
			hs.setEnabled(bool(http, "enabled", true));
			hs.setPort(boxedInteger(http, "port"));
			hs.setHttpConnectorEnabled(boxedBool(http, "httpConnectorEnabled"));
			hs.setSslPort(boxedInteger(http, "sslPort"));
			hs.setSslConnectorEnabled(boxedBool(http, "sslConnectorEnabled"));
			hs.setProxyPort(boxedInteger(http, "proxyPort"));
			hs.setProxyPortEnabled(boxedBool(http, "proxyPortEnabled"));
			hs.setProxyName(attr(http, "proxyName", null));
			hs.setDevelopmentMode(boxedBool(http, "developmentMode"));
			// serverRoot resolves like the other folders; a missing one stays null.
			hs.setServerRoot(resolvePath(attr(http, "serverRoot", null)));
			hs.setUserName(attr(http, "userName", null));
			hs.setPassword(attr(http, "password", null));
		}

		Element sftp = child(root, "sftp");
		if (sftp != null) {
			sftpServerSettings = new SftpServerSettings();
			sftpServerSettings.setSftpEnabled(bool(sftp, "enabled", true));
			sftpServerSettings.setPort(integer(sftp, "port", SftpServerSettings.DEFAULT_PORT));
			sftpServerSettings.setMasterPassword(attr(sftp, "masterPassword", null));
		}

		for (Element e : children(child(root, "lprPorts"), "lprPort")) {
			LPRPortSettings lpr = new LPRPortSettings();
			lpr.setEnabled(bool(e, "enabled", true));
			lpr.setPort(integer(e, "port", LPRPortSettings.DEFAULT_PORT));
			lpr.setQueueName(attr(e, "queue", null));
			lpr.setOutputDir(resolvePath(attr(e, "outputDir", null)));
			lpr.setDeleteFiles(bool(e, "deleteFiles", false));
			lprPorts.add(lpr);
		}

		for (Element e : children(child(root, "repositories"), "repository")) {
			ELOFtpIXConfig rep = new ELOFtpIXConfig();
			// The alias is read first because the id defaults to it: alias="main" with no id gives
			// id "main".
			rep.setAliasName(attr(e, "alias", ""));
			rep.setId(attr(e, "id", rep.getAliasName()));
			rep.setType(attr(e, "type", ELOFtpIXConfig.TYPE_ELO));
			rep.setEnabled(bool(e, "enabled", true));
			rep.setRepositoryUrl(attr(e, "url", null));
			rep.setUserName(attr(e, "userName", null));
			rep.setPassword(attr(e, "password", null));
			rep.setLanguage(attr(e, "language", null));
			rep.setCountry(attr(e, "country", null));
			rep.setRootFolderID(attr(e, "rootFolderId", null));
			rep.setLogonGroups(attr(e, "logonGroups", null));
			rep.setHttpUserName(attr(e, "httpUserName", null));
			rep.setHttpPassword(attr(e, "httpPassword", null));
			rep.setSapRepositories(attr(e, "sapRepositories", null));
			repositories.add(rep);
		}

		for (Element e : children(child(root, "importDirs"), "importDir")) {
			ImportDir dir = ImportDir.fromElement(e);
			// ImportDir reads its own element; only its path is resolved here against confDir.
			dir.setPath(resolvePath(dir.getPath()));
			importDirs.add(dir);
		}

		for (Element e : children(child(root, "dataSources"), "dataSource")) {
			DataSourceConfig ds = new DataSourceConfig();
			ds.setName(attr(e, "name", null));
			ds.setUrl(attr(e, "url", null));
			ds.setDriver(attr(e, "driver", null));
			ds.setUserName(attr(e, "userName", null));
			ds.setPassword(attr(e, "password", null));
			ds.setLanguage(attr(e, "language", null));
			// Quote prefix and suffix default to empty strings, not null, unlike the other data
			// source attributes.
			ds.setQuotePrefix(attr(e, "quotePrefix", ""));
			ds.setQuoteSuffix(attr(e, "quoteSuffix", ""));
			Element initSql = child(e, "initSql");
			if (initSql != null) {
				ds.setInitSqlScript(initSql.getTextContent().trim());
			}
			dataSourceConfigs.add(ds);
		}

		for (Element e : children(child(root, "backupTargets"), "backupTarget")) {
			BackupTarget target = new BackupTarget();
			target.setId(attr(e, "id", null));
			target.setServerURL(attr(e, "serverUrl", null));
			target.setUserName(attr(e, "userName", null));
			Element key = child(e, "privateKey");
			if (key != null) {
				// The MIME decoder skips line breaks and other characters outside the Base64
				// alphabet, so a key wrapped over several lines decodes; bad padding throws
				// IllegalArgumentException and aborts the load.
				target.setPrivateKey(Base64.getMimeDecoder().decode(key.getTextContent().trim()));
			}
			backupTargets.add(target);
		}

		for (Element e : children(child(root, "tasks"), "task")) {
			TaskItem task = new TaskItem();
			task.setName(attr(e, "name", null));
			task.setEnabled(bool(e, "enabled", true));
			task.setSchedule(attr(e, "schedule", null));
			task.setExeFileName(attr(e, "exeFileName", null));
			task.setArguments(attr(e, "arguments", null));
			task.setWorkingDir(attr(e, "workingDir", null));
			task.setLogFileName(attr(e, "logFileName", null));
			for (Element b : children(e, "backup")) {
				BackupTargetMapping mapping = new BackupTargetMapping();
				mapping.setBackupTargetId(attr(b, "targetId", null));
				mapping.setDestinationDirectory(attr(b, "destinationDirectory", null));
				// The whole untrimmed text of the backup element becomes the source directories.
				mapping.setSourceDirectories(b.getTextContent());
				task.getBackupTargets().add(mapping);
			}
			tasks.add(task);
		}

		Element monitoring = child(root, "monitoring");
		if (monitoring != null) {
			monitoringConfig = new Configuration();
			for (Element e : children(monitoring, "alert")) {
				Alert alert = new Alert();
				alert.setName(attr(e, "name", null));
				alert.setRecipients(attr(e, "recipients", null));
				alert.setSender(attr(e, "sender", null));
				alert.setSmtpHost(attr(e, "smtpHost", null));
				// A missing smtpPort keeps the port the new Alert already holds.
				alert.setSmtpPort(integer(e, "smtpPort", alert.getSmtpPort()));
				monitoringConfig.getAlerts().add(alert);
			}
		}
	}

	/**
	 * Null and blank paths come back unchanged; a relative one is joined to confDir and
	 * normalized, e.g. "../data" with confDir /opt/app/conf gives /opt/app/data.
	 */
	private String resolvePath(String path) {
		if (path == null || path.trim().length() == 0) {
			return path;
		}
		File f = new File(path);
		if (!f.isAbsolute()) {
			f = new File(confDir, path);
		}
		return f.toPath().normalize().toString();
	}

	private static Element child(Element parent, String name) {
		List<Element> ret = children(parent, name);
		return ret.isEmpty() ? null : ret.get(0);
	}


	/**
	 * hasAttribute tells a missing attribute from an empty one: name="" yields "" and not the
	 * default.
	 */
	private static String attr(Element e, String name, String def) {
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	/**
	 * A blank or missing value gives the default; any other text than "true" in any case, such as
	 * "yes", gives false.
	 */
	private static boolean bool(Element e, String name, boolean def) {
		Boolean ret = boxedBool(e, name);
		return ret != null ? ret : def;
	}

	private static int integer(Element e, String name, int def) {
		Integer ret = boxedInteger(e, name);
		return ret != null ? ret : def;
	}

	/**
	 * DOM getAttribute returns "" for a missing attribute, so trim needs no null check and a
	 * missing or blank value both give null.
	 */
	private static Boolean boxedBool(Element e, String name) {
		String s = e.getAttribute(name).trim();
		return s.length() > 0 ? Boolean.valueOf(s) : null;
	}

	/**
	 * " 8080 " parses to 8080 after the trim; "abc" throws NumberFormatException.
	 */
	private static Integer boxedInteger(Element e, String name) {
		String s = e.getAttribute(name).trim();
		return s.length() > 0 ? Integer.valueOf(s) : null;
	}

	/**
	 * @return the loaded server.xml
	 */
	public File getXmlFile() {
		return xmlFile;
	}

	/**
	 * @return the folder server.xml was loaded from
	 */
	public File getConfDir() {
		return confDir;
	}

	public boolean isFtpEnabled() {
		return ftpEnabled;
	}

	/**
	 * @return the FTP port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return the FTP home folder of a user; "postbox" gives each user his postbox
	 */
	public String getHomeDir() {
		return homeDir;
	}

	/**
	 * @return the local folder for postbox uploads
	 */
	public String getTempDir() {
		return tempDir;
	}

	/**
	 * @return the separator of user name and repository alias in an FTP login
	 */
	public String getUserPartDelimiter() {
		return userPartDelimiter;
	}

	public String getPassiveAddress() {
		return passiveAddress;
	}

	public String getPassiveAddressExternal() {
		return passiveAddressExternal;
	}

	/**
	 * @return the passive ports, e.g. "2000-2100"; empty: any port
	 */
	public String getPassivePorts() {
		return passivePorts;
	}

	/**
	 * @return the FTPS keystore (relative to the conf dir); empty: no TLS
	 */
	public String getKeystoreFile() {
		return keystoreFile;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	/**
	 * @return true: the FTP listener speaks TLS from the start (implicit FTPS)
	 */
	public boolean isRequireSSL() {
		return requireSSL;
	}

	public HttpServerSettings getHttpServerSettings() {
		return httpServerSettings;
	}

	/**
	 * @return the SFTP settings, or null when not configured
	 */
	public SftpServerSettings getSftpServerSettings() {
		return sftpServerSettings;
	}

	public List<LPRPortSettings> getLprPorts() {
		return lprPorts;
	}

	public RepositoryList repositories() {
		return repositories;
	}

	public ImportDirList importdirs() {
		return importDirs;
	}

	public List<DataSourceConfig> getDataSourceConfigs() {
		return dataSourceConfigs;
	}

	public BackupTargetList getBackupTargets() {
		return backupTargets;
	}

	/**
	 * @return the tasks the task runner starts
	 */
	public List<TaskItem> getTasks() {
		return tasks;
	}

	/**
	 * @return the monitoring alerts, or null when not configured
	 */
	public Configuration getMonitoringConfig() {
		return monitoringConfig;
	}
}
