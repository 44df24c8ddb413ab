/*
 * Builds SFTP connection settings once from an import action's named parameters, then exposes them
 * read-only. Only the port has a fallback.
 */
package eu.fenvatia.ftp4elo.activeimport.ssh;

import eu.fenvatia.ftp4elo.activeimport.ImportAction;

/**
 * Settings of an SFTP download, read from the action's parameters: servername, port (22), username,
 * password (the key's passphrase when a key file is given), privatekeyfile and remotedirectory.
 */
public class SSHDownloadConfig {
    private String serverName;
    private int port = 22;
    private String userName;
    private String password;
    private String privateKeyFile;
    private String remoteDirectory;

    public static SSHDownloadConfig fromImportAction(ImportAction action) {
        SSHDownloadConfig ret = new SSHDownloadConfig();
        ret.serverName = action.getString("servername");
        // The field's 22 is passed as the fallback text; a value that is not a number makes
        // parseInt throw NumberFormatException.
        ret.port = Integer.parseInt(action.getString("port", String.valueOf(ret.port)).trim());
        ret.userName = action.getString("username");
        ret.password = action.getString("password");
        ret.privateKeyFile = action.getString("privatekeyfile");
        // No fallback, so this stays null when the parameter yields none, unlike the FTP settings'
        // "/".
        ret.remoteDirectory = action.getString("remotedirectory");
        return ret;
    }

    /**
     * A key file counts as given only when the name is neither null nor empty.
     */
    public boolean hasPrivateKeyFile() {
        return privateKeyFile != null && privateKeyFile.length() > 0;
    }

    public String getPrivateKeyFile() {
        return privateKeyFile;
    }

    public String getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }

    public String getServerName() {
        return serverName;
    }

    public int getPort() {
        return port;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }
}
