package eu.fenvatia.ftp4elo.activeimport.ftp;

import eu.fenvatia.ftp4elo.activeimport.ssl.AnyTrustManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FTPClientHelper implements AutoCloseable {
	protected Logger log = LoggerFactory.getLogger(FTPClientHelper.class);

	private FTPClient ftpClient;
	private FTPDownloadConfig config;

	public FTPClientHelper(FTPDownloadConfig config) throws IOException {
		this(config, null);
	}

	public FTPClientHelper(FTPDownloadConfig config, String loggerPrefix) throws IOException {
		if (!TextUtils.isBlank(loggerPrefix))
			this.log = LoggerFactory.getLogger(loggerPrefix + "." + getClass().getCanonicalName());

		this.config = config;

		/*
		 * Create client instance
		 */
		if (config.isSecure()) {
			ftpClient = new FTPSClient();
			if (config.isDisableCertCheck()) {
				((FTPSClient) ftpClient).setTrustManager(new AnyTrustManager());
			}
		} else {
			ftpClient = new FTPClient();
		}

		/*
		 * Config client and login
		 */
		ftpClient.setAutodetectUTF8(true);
		ftpClient.setControlEncoding("UTF-8");

		ftpClient.connect(config.getServerName(), config.getPort());
		if (!ftpClient.isConnected()) {
			throw new IOException("Cannot connect to FTP server " + config.getServerName() + ".");
		}

		String userName = config.getUserName();
		String password = config.getPassword();

		if (userName == null || userName.length() == 0) {
			userName = "anonymous";
			password = "";
		}

		if (!ftpClient.login(userName, password)) {
			throw new IOException("Error while logging in with user " + userName);
		}

		if (config.isSecure()) {
			// Set protection buffer size
			((FTPSClient) ftpClient).execPBSZ(0);
			// Set data channel protection to private
			((FTPSClient) ftpClient).execPROT("P");
		}

		if (config.isPassiveMode()) {
			ftpClient.enterLocalPassiveMode();
		}
	}

	/**
	 * Downloads the remote folder specified in the FTPDownloadConfig
	 * 
	 * @param localPath Local folder to store the files
	 */
	public void downloadFolder(String localPath) throws IOException {
		this.downloadFolder(localPath, config.getRemoteDirectory());
	}

	/**
	 * Downloads the given remote folder, recursing into subfolders as set in the
	 * FTPDownloadConfig
	 * 
	 * @param localPath  Local folder to store the files
	 * @param remotePath Folder to download from the remote server
	 */
	public void downloadFolder(String localPath, String remotePath) throws IOException {
		this.downloadFolder(localPath, remotePath, config.isRecursive());
	}

	/**
	 * Downloads the given remote folder; successfully downloaded remote files are
	 * deleted on the server
	 * 
	 * @param localPath  Local folder to store the files
	 * @param remotePath Folder to download from the remote server
	 * @param recursive  Indicates if downloading subfolders should be done
	 *                   recursively
	 */
	public void downloadFolder(String localPath, String remotePath, boolean recursive) throws IOException {
		if (log.isInfoEnabled())
			log.info("Downloading folder " + remotePath + " to " + localPath);

		FTPFile[] remoteFiles = null;
		int rc = 0;

		if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
			throw new IOException("Cannot set file type to BINARY_FILE_TYPE.");
		}

		ftpClient.cwd(remotePath);
		rc = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(rc)) {
			throw new IOException("FTP reply negative while changing dir (directory ok?): " + rc);
		}
		// After the change of folder a relative path would count from that folder, so the folder's
		// absolute path serves the listing, the files and the sub-folders below.
		remotePath = ftpClient.printWorkingDirectory();

		if (ftpClient instanceof FTPSClient) {
			remoteFiles = ((FTPSClient) ftpClient).listFiles(remotePath);
		} else {
			remoteFiles = ftpClient.listFiles(remotePath);
		}

		rc = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(rc)) {
			throw new IOException("FTP reply negative while listing directory content: " + rc);
		}

		for (FTPFile remoteFile : remoteFiles) {
			if (remoteFile.getName().equals(".") || remoteFile.getName().equals("..")) {
				// Ignore
			} else {
				String remoteFilePath = remotePath + "/" + remoteFile.getName();
				Path localFilePath = new File(localPath + "/" + remoteFile.getName()).toPath();
				Path localFileTemp = new File(localPath + "/" + remoteFile.getName() + ".tmp").toPath();

				if (!isInsideFolder(localPath, localFilePath) || !isInsideFolder(localPath, localFileTemp)) {
					if (log.isWarnEnabled())
						log.warn("Skipping remote entry " + remoteFilePath + " as it resolves outside of " + localPath);
					continue;
				}

				if (remoteFile.isDirectory()) {
					if (recursive) {
						localFilePath.toFile().mkdirs();
						downloadFolder(localFilePath.toString(), remoteFilePath, recursive);
					}
				} else {
					if (log.isInfoEnabled()) {
						log.info("Downloading file " + remoteFilePath + " to " + localFilePath);
					}

					boolean deleteLocalFile = false;
					if (Files.exists(localFileTemp)) {
						Files.delete(localFileTemp);
					}

					try (OutputStream outputStream = new BufferedOutputStream(
							new FileOutputStream(localFileTemp.toFile()))) {
						if (!ftpClient.retrieveFile(remoteFilePath, outputStream)) {
							throw new IOException("Failed to download file " + remoteFilePath);
						}
						if (!ftpClient.deleteFile(remoteFilePath)) {
							throw new IOException("Cannot delete remote file " + remoteFilePath);
						}
					} catch (Exception ex) {
						if (log.isErrorEnabled())
							log.error("Error processing remote file " + remoteFilePath + " for download: ", ex);

						deleteLocalFile = true;
					} finally {
						if (deleteLocalFile) {
							if (Files.exists(localFileTemp)) {
								Files.delete(localFileTemp);
							}
						} else {
							Files.move(localFileTemp, localFilePath, StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
			}
		}
	}

	private static boolean isInsideFolder(String folder, Path file) {
		Path base = new File(folder + "/").getAbsoluteFile().toPath().normalize();
		Path target = file.toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	@Override
	public void close() throws Exception {
		if (ftpClient != null) {
			ftpClient.logout();
			ftpClient.disconnect();
			ftpClient = null;
		}
	}
}
