/*
 * Holds the mail connection settings as a plain mutable bean: the action sets each value and the
 * download reads them back. Only the protocol and the folder start with values, so the other
 * fields stay null until they are set.
 */
package eu.fenvatia.ftp4elo.activeimport.mail;

/**
 * Settings of a mail download, filled by MailDownloadAction from its parameters. The store protocol
 * defaults to "imap" and the folder to "INBOX".
 */
public class MailDownloadConfig {
    private String hostName;
    private String userName;
    private String password;
    /**
     * A setter replaces this default or the "INBOX" below outright, even with null.
     */
    private String provider = "imap";
    private String folderName = "INBOX";
    private String moveToFolderName;
    /**
     * Kept as an Integer rather than an int, so null can mean that no port was set.
     */
    private Integer port;
    private String address;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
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

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getMoveToFolderName() {
        return moveToFolderName;
    }

    public void setMoveToFolderName(String moveToFolderName) {
        this.moveToFolderName = moveToFolderName;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
