/*
 * Reads mail account settings from an import action's parameters, connects to the mail store
 * through JavaMail and saves every message of one folder as an .eml file in the import directory.
 * execute fills a MailDownloadConfig from the parameters and hands it to downloadEmailsJavaMail.
 * That method connects, opens the source folder and, if one is named, a move folder. It then
 * writes each message and either moves it or flags it deleted, and flagged messages are expunged
 * when the inbox is closed. A main method runs the same path with the working directory as the
 * import directory.
 */
package eu.fenvatia.ftp4elo.activeimport.mail;

import com.sun.mail.imap.IMAPFolder;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Downloads Emails from an IMAP or POP account. After downloading,
 * the e-mails can be deleted from the server, or moved to
 * a seperate folder.
 * <p>
 * Uses Javamail for the download.
 */
@FileBasedAction
@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal", "unused"})
public class MailDownloadAction extends ActionBase {

    // Parameter keys read by execute; they are matched ignoring case, so "HostName" and "hostname"
    // both set the host.
    public static final String HOST_NAME = "hostname";
    public static final String USER_NAME = "username";
    public static final String PASSWORD = "password";
    public static final String PROVIDER = "provider";
    public static final String FOLDERNAME = "foldername";
    public static final String MOVETOFOLDERNAME = "movetofoldername";
    public static final String PORT = "port";
    public static final String ADDRESS = "address";

    public void destroy() {
    }

    /**
     * Downloads the emails
     */
    private void downloadEmailsJavaMail(MailDownloadConfig config, ImportDir importDir) throws NoSuchProviderException, MessagingException, FileNotFoundException, IOException {
        Properties props = new Properties();
        // File only wraps the import path; nothing here checks or creates the directory.
        File outputDir = new File(importDir.getPath());
        boolean enableSSL = false;

        // Without a port, no port or SSL property is set and JavaMail uses the provider's default.
        // Ports 995 and 993 switch on SSL; any other port connects without these SSL settings.
        if (config.getPort() != null) {
            int port = config.getPort();
            if (port == 995)
                enableSSL = true;
            else if (port == 993)
                enableSSL = true;

            // Property names are built from the provider, so provider "imap" with port 993 gives
            // "mail.imap.port" = "993" and "mail.imap.ssl.enable" = "true".
            props.setProperty("mail." + config.getProvider() + ".port", Integer.toString(port));
            if (enableSSL) {
                props.setProperty("mail." + config.getProvider() + ".ssl.enable", "true");
                props.setProperty("mail." + config.getProvider() + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                props.setProperty("mail." + config.getProvider() + ".socketFactory.fallback", "false");
            }
        }

        Session session = Session.getInstance(props, null);
        Store store = session.getStore(config.getProvider());

        log.info("Connecting to host " + config.getHostName() + " with user " + config.getUserName());
        store.connect(config.getHostName(), config.getUserName(), config.getPassword());

        log.info("Try opening folder " + config.getFolderName());

        // A move folder counts as configured only when its name is non-null and non-empty;
        // otherwise processed messages are flagged deleted instead of moved.
        boolean hasMoveFolder = (config.getMoveToFolderName() != null && config.getMoveToFolderName().length() > 0) ? true : false;

        Folder inbox = store.getFolder(config.getFolderName());
        Folder moveFolder = (hasMoveFolder) ? store.getFolder(config.getMoveToFolderName()) : null;

        if (inbox == null) {
            log.error("Inbox folder not found: " + config.getFolderName());
            return;
        }

        if (moveFolder == null && hasMoveFolder) {
            log.error("Move folder not found: " + config.getMoveToFolderName());
            return;
        }

        log.info("Try opening the INBOX folder " + config.getFolderName() + "...");
        // READ_WRITE is needed so messages can be flagged deleted or moved out of this folder.
        inbox.open(Folder.READ_WRITE);

        if (moveFolder != null) {
            log.info("Try opening the move folder " + config.getMoveToFolderName() + "...");
            // If opening fails, for example because the folder does not exist yet, it is created
            // as a message-holding folder and opened again; a failure there leaves the method with
            // the exception.
            try {
                moveFolder.open(Folder.READ_WRITE);
            } catch (Exception ex) {
                log.error("Error opening the move folder: ", ex);
                log.info("Trying to create the move folder...");
                moveFolder.create(Folder.HOLDS_MESSAGES);
                moveFolder.open(Folder.READ_WRITE);
            }
        }

        // Array of messages
        Message messages[] = inbox.getMessages();

        boolean expunge = false;

        int i;
        // Loop over all of the messages
        for (i = 0; i < messages.length; i++) {
            FileOutputStream fos = null;
            File msgFile = null;
            Message msg = null;
            String messageId = null;

            try {
                msg = messages[i];

                // Only the first Message-Id header is used; a message without one gets a random
                // UUID as its name so it is still saved.
                String[] messageIdList = msg.getHeader("Message-Id");
                if (messageIdList == null || messageIdList.length == 0)
                    messageId = UUID.randomUUID().toString();
                else
                    messageId = messageIdList[0];

                // Remove invalid chars, including path separators
                messageId = messageId.replace("<", "").replace(">", "").replace("/", "_").replace("\\", "_");

                msgFile = new File(outputDir, messageId + ".eml");
                fos = new FileOutputStream(msgFile);

                msg.writeTo(fos);

                // The stream is closed and set to null before the server-side step so the catch
                // block does not close it a second time.
                fos.flush();
                fos.close();
                fos = null;

                // The message leaves the source folder only after its file is fully written.
                // Moving casts the inbox to IMAPFolder, so it relies on an IMAP store; deleting
                // just sets the flag and records that the inbox must be expunged on close.
                if (moveFolder != null) {
                    IMAPFolder srcFolder = (IMAPFolder) inbox;
                    srcFolder.moveMessages(new Message[]{msg}, moveFolder);
                } else {
                    msg.setFlag(Flags.Flag.DELETED, true);
                    expunge = true;
                }
            } catch (Exception ex) {
                // A failure on one message is logged and the loop goes on with the next. The
                // written file is deleted even if it was complete, so a message whose move or flag
                // failed stays on the server and has no local file.
                log.error("Error processing message: " + messageId,  ex);
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (msgFile != null) {
                    msgFile.delete();
                }
            }
        }

        // The move folder is closed without expunging; the inbox expunges only if at least one
        // message was flagged deleted.
        if (moveFolder != null)
            moveFolder.close(false);

        inbox.close(expunge);
        store.close();
    }

    /**
     * Downloads the e-mails of the configured account into the
     * import directory.
     */
    @Override
    public boolean  execute(ImportDir importDir, ImportAction action) {
        // Logging is set up before anything else so that later errors, including parameter errors,
        // can be logged.
        initLogger(importDir);
        try {
            MailDownloadConfig config = new MailDownloadConfig();

            // Unknown keys are ignored, and if a key appears twice the later entry wins. A
            // non-numeric port throws NumberFormatException, which the catch below logs.
            for (Map.Entry<String, String> entry : action.parameters().entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();

                if (key.equalsIgnoreCase(HOST_NAME)) {
                    config.setHostName(val);
                    continue;
                }

                if (key.equalsIgnoreCase(USER_NAME)) {
                    config.setUserName(val);
                    continue;
                }

                if (key.equalsIgnoreCase(PASSWORD)) {
                    config.setPassword(val);
                    continue;
                }

                if (key.equalsIgnoreCase(PROVIDER)) {
                    config.setProvider(val);
                    continue;
                }

                if (key.equalsIgnoreCase(FOLDERNAME)) {
                    config.setFolderName(val);
                    continue;
                }

                if (key.equalsIgnoreCase(MOVETOFOLDERNAME)) {
                    config.setMoveToFolderName(val);
                    continue;
                }

                if (key.equalsIgnoreCase(PORT)) {
                    config.setPort(Integer.parseInt(val));
                    continue;
                }

                if (key.equalsIgnoreCase(ADDRESS)) {
                    config.setAddress(val);
                    continue;
                }
            }

            downloadEmailsJavaMail(config, importDir);
            return true;
        } catch (Exception ex) {
            // Both the success and the failure path return true; errors are reported only in the
            // log.
            log.error("Error while downloading e-mail: ", ex);
        }

        return true;
    }

    public static void main(String[] args) {
        // For a standalone run, the action comes from the command-line arguments and mails are
        // saved into the current working directory.
        ImportAction action = ImportAction.fromArgs(args);

        ImportDir importDir = new ImportDir();
        importDir.setPath(System.getProperty("user.dir"));

        MailDownloadAction downloader = new MailDownloadAction();
        downloader.execute(importDir, action);
    }
}
