/*
 * Builds FTP connection settings once from an import action's named parameters, then exposes them
 * read-only. Port and remote directory fall back to the field defaults, and every flag goes
 * through the same "1"/"true" test.
 */
package eu.fenvatia.ftp4elo.activeimport.ftp;

import eu.fenvatia.ftp4elo.activeimport.ImportAction;

/**
 * Settings of an FTP download, read from the action's parameters: servername, port (21), username,
 * password (no user name: anonymous login), secure (explicit FTPS), disablecertcheck, passivemode,
 * remotedirectory ("/") and recursive. Flags are on with "1" or "true".
 */
public class FTPDownloadConfig {
	private String serverName;
	private int port = 21;
	private String userName;
	private String password;
	private boolean secure;
	private boolean disableCertCheck;
	private boolean passiveMode;
	private String remoteDirectory = "/";
	private boolean recursive;

	public static FTPDownloadConfig fromImportAction(ImportAction action) {
		FTPDownloadConfig ret = new FTPDownloadConfig();
		ret.serverName = action.getString("servername");
		// The current 21 is passed as the fallback text; a value that is not a number makes
		// parseInt throw NumberFormatException.
		ret.port = Integer.parseInt(action.getString("port", String.valueOf(ret.port)).trim());
		ret.userName = action.getString("username");
		ret.password = action.getString("password");
		ret.secure = isSet(action, "secure");
		ret.disableCertCheck = isSet(action, "disablecertcheck");
		ret.passiveMode = isSet(action, "passivemode");
		// The field's "/" is handed in as the fallback, as for the port.
		ret.remoteDirectory = action.getString("remotedirectory", ret.remoteDirectory);
		ret.recursive = isSet(action, "recursive");
		return ret;
	}

	private static boolean isSet(ImportAction action, String name) {
		// Only "1" or any case of "true", after trimming, switch a flag on; "yes", "on" or an
		// empty value leave it off.
		String value = action.getString(name, "").trim();
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	public String getServerName() {
		return serverName;
	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public boolean isSecure() {
		return secure;
	}

	public boolean isDisableCertCheck() {
		return disableCertCheck;
	}

	public boolean isPassiveMode() {
		return passiveMode;
	}

	public String getRemoteDirectory() {
		return remoteDirectory;
	}

	public boolean isRecursive() {
		return recursive;
	}
}
