/*
 * Downloads every regular file from a configured SFTP directory into the import directory and
 * removes each copied file from the server. execute reads connection data from SSHDownloadConfig
 * and authenticates with JSch by key file or password. It then opens an sftp channel, lists the
 * remote directory and streams each non-directory entry into a .tmp file, which is renamed to the
 * final name once the copy is complete. A failure on a single file is logged and the loop moves
 * on, while connection, directory change or listing failures end the run; the channel and session
 * are closed in every case.
 */
package eu.fenvatia.ftp4elo.activeimport.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

@FileBasedAction
public class SSHDownloadAction extends ActionBase {

    public SSHDownloadAction() {

    }

    /**
     * Nothing to release here: each execute call opens and closes its own session and channel.
     */
    public void destroy() {

    }

    @Override
    public boolean execute(ImportDir oImportDir, ImportAction oAction) {
        initLogger(oImportDir);
        boolean bRet = true;
        SSHDownloadConfig cfg = SSHDownloadConfig.fromImportAction(oAction);

        int iGrabCount = 0;
        JSch jsch = new JSch();
        Session session = null;
        Channel channel=null;
        ChannelSftp sftpChannel = null;
        // Fixed to true, so every file that is copied is also removed from the server; a failed
        // copy leaves the remote file in place for a later run.
        boolean bDelete = true;
        File outputDir = new File(oImportDir.getPath());

        try {
            // With a key file, a non-empty password serves as the key passphrase and is never set
            // as the login password; without a key file, the password is set on the session below.
            if (cfg.hasPrivateKeyFile()) {
                if (cfg.getPassword()!=null && cfg.getPassword().length()>0) {
                    jsch.addIdentity(cfg.getPrivateKeyFile(), cfg.getPassword());
                } else {
                    jsch.addIdentity(cfg.getPrivateKeyFile());
                }
            }

            session = jsch.getSession(cfg.getUserName(), cfg.getServerName(), cfg.getPort());
            // JSch is told to accept the server's host key without a known_hosts match, and to try
            // public key authentication before password.
            session.setConfig("StrictHostKeyChecking", "no");
            session.setConfig("PreferredAuthentications", "publickey,password");
            if (!cfg.hasPrivateKeyFile()) {
                session.setPassword(cfg.getPassword());
            }
            if (log.isInfoEnabled())
                log.info("Try connecting to SFTP server " + cfg.getServerName());
            // The session must be connected before a channel can be opened, and the sftp channel
            // is connected before it is used for cd, ls or get.
            session.connect();
            if (log.isInfoEnabled())
                log.info("Trying to open SFTP channel");
            channel = session.openChannel("sftp");
            channel.connect();
            sftpChannel = (ChannelSftp) channel;

            // Without a configured remote directory, the listing runs in the login directory.
            if (cfg.getRemoteDirectory()!=null && cfg.getRemoteDirectory().length()>0) {
                sftpChannel.cd(cfg.getRemoteDirectory());
            }

            if (log.isInfoEnabled())
                log.info("Remote directory is set to " + sftpChannel.pwd());

            Vector<ChannelSftp.LsEntry> list = sftpChannel.ls(".");
            if (log.isInfoEnabled())
                log.info("Got " + list.size() + " entries from LS");

            for(ChannelSftp.LsEntry oListItem : list) {
                // Directories, including any . and .. entries the listing returns, are skipped;
                // only other entries are downloaded.
                if (!oListItem.getAttrs().isDir()) {
                    if (log.isInfoEnabled())
                        log.info("Downloading " + oListItem.toString());
                    File localFile = new File(outputDir, oListItem.getFilename());
                    // Writing to a .tmp sibling first means the final name only appears once the
                    // copy has finished, and the rename stays within one directory.
                    File localFileTemp = new File(localFile.getParentFile(), localFile.getName() + ".tmp");
                    boolean bError = false;
                    try {
                        try (BufferedInputStream bis = new BufferedInputStream(sftpChannel.get(oListItem.getFilename()))) {
                            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(localFileTemp))) {
                                int bufferSize = 32 * 1024;
                                byte[] buffer = new byte[bufferSize];
                                int read;
                                // read returns -1 at end of stream, which ends the loop; the 32 KB
                                // buffer is reused for every chunk.
                                while ((read = bis.read(buffer, 0, buffer.length)) > 0) {
                                    bos.write(buffer, 0, read);
                                }
                            }
                            // The remote file is removed only after the output stream has been
                            // closed, so a write failure skips the removal. If rm itself throws,
                            // the error path discards the local temp copy and the file stays on
                            // the server.
                            if (bDelete) {
                                sftpChannel.rm(oListItem.getFilename());
                            }
                            // Counts only files that were both copied and removed without an
                            // exception.
                            iGrabCount++;
                        }
                    } catch (IOException | SftpException ioex) {
                        if (log.isErrorEnabled())
                            log.error("Error downloading file " + oListItem.toString() + ": ", ioex);
                        bError = true;
                    } finally {
                        // on success the temp file replaces the local file, on error it is discarded
                        if (bError) {
                            if (localFileTemp.isFile()) {
                                localFileTemp.delete();
                            }
                        } else {
                            // An existing local file of the same name is deleted first so that
                            // renameTo can take its place; if either step fails, it is only logged
                            // and the .tmp file may remain.
                            if (localFile.isFile()) {
                                if (!localFile.delete()) {
                                    log.error("Error deleting existing local file " + localFile.toString());
                                }
                            }
                            if (!localFileTemp.renameTo(localFile)) {
                                log.error("Error renaming tmp file " + localFileTemp);
                            }
                        }
                    }
                }
            }

            if (iGrabCount == 0) {
                if (log.isInfoEnabled())
                    log.info("Found no new files to grab.");
            } else {
                if (log.isInfoEnabled())
                    log.info("Retrieved " + iGrabCount + " new files.");
            }

        } catch (SftpException | JSchException sex) {
            if (log.isErrorEnabled())
                log.error("General error while processing SFTP action: ", sex);
        } finally {
            // The channel is closed before its session; both may still be null if connecting
            // failed.
            if (sftpChannel != null) sftpChannel.exit();
            if (session != null) session.disconnect();
        }

        // bRet is never changed, so the method returns true whether or not anything was
        // downloaded.
        return bRet;
    }

}
