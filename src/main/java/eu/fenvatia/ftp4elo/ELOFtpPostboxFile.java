/*
 * Presents one entry of a user's postbox as an FTP file. The entry is either a config file on the
 * repository server under "<userId>/postbox/<name>" or a local folder under the temp directory of
 * the logged-in user. The constructor resolves the owner id and fetches the file's metadata when
 * none is passed, and only checks for a local folder when no server entry exists. Reads check out
 * the file data, writes are buffered by ELOFtpPostboxOutputStream, and deletes remove either the
 * server entry or the local folder. Access rights are fixed once in the constructor.
 */
package eu.fenvatia.ftp4elo;

import de.elo.ix.client.ConfigFile;
import de.elo.ix.client.ConfigFileC;
import de.elo.ix.client.ConfigFileZ;
import de.elo.ix.client.FileData;
import de.elo.ix.client.IXConnection;
import de.elo.utils.ISODate;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.ftpserver.ftplet.FtpFile;

public class ELOFtpPostboxFile extends ELOFtpFileBase {

	private ConfigFile m_configFile = null;
	private int m_userId = 0;
	
	public ELOFtpPostboxFile(ELOFtpUser eloFtpUser, String absolutePath, ConfigFile configFile, int userId) {
		
		super(eloFtpUser, absolutePath);
		
		File path = new File(absolutePath);
		File parentDir = path.getParentFile();
		
		ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();
		// Without an id, the parent folder name is taken as the postbox user's name, e.g.
		// "/postbox/anna/report.pdf" looks up "anna".
		if (userId == -1)
			m_userId = wrapper.lookupUserName(parentDir.getName());
		else
			m_userId = userId;
		m_configFile = configFile;
		m_name = new File(absolutePath).getName();
		m_ownerName = new StringBuilder().append(m_userId).toString();
		m_ownerGroup = new StringBuilder().append(m_userId).toString();
		// Reading is granted only in the admin-or-owner branch below.
		m_canRead = false;
		if (configFile == null) {
			m_configFile = getConfigFile(false);
			if (m_configFile == null) {
				// With no server entry, the name may still be a local subfolder made by mkdir, and
				// only then does the type become directory.
				File localDir = resolveLocalDir();
				if (localDir != null && localDir.isDirectory())
					m_fileType = FILETYPE_DIRECTORY;
			}
		}
		
		// m_ownerName holds the user id as text, so the id of the login name is compared with the
		// owner's id.
		if (eloFtpUser.isAdmin() ||  wrapper.lookupUserName(eloFtpUser.getName()) == m_userId) {
			m_canRead = true;
			m_canWrite = true;
			m_canDelete = true;
		}
		else {
			// Other users may write only a name that has no config file yet, so they can add new
			// files but not replace existing ones.
			if (m_configFile == null)
				m_canWrite = true;
		}		
	}
	
	private File resolveLocalDir() {

		File ret = null;
		boolean baseDirReady = false;
		
		ELOFtpConfig config = ELOFtpConfig.getCurrentConfig();
		File tempPath = new File(config.getTempDir(), m_eloFtpUser.getName());
		File currentFile = tempPath;
		
		// For "/postbox/anna/sub" the split yields "", "postbox", "anna" and "sub", so the loop
		// from index 3 skips the postbox and user parts and gives <tempDir>/<login>/sub.
		String[] parts = m_absolutePath.split("/");
		if (!tempPath.isDirectory())
			baseDirReady = tempPath.mkdirs();
		else
			baseDirReady = true;
		if (baseDirReady) {
			
			ret = currentFile;
			for (int i=3; i<parts.length; i++)
				ret = new File(ret, parts[i]);
			// Canonical paths are compared, so parts such as ".." that climb above the user's temp
			// base yield null.
			if (!isWithin(tempPath, ret))
				ret = null;
		}
		return ret;
	}
	
	private static boolean isWithin(File base, File file) {

		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Adding the separator keeps a sibling such as "/tmp/anna2" from matching the base
			// "/tmp/anna".
			return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
		}
		catch (IOException ex) {
			return false;
		}
	}
	
	@Override
	public OutputStream createOutputStream(long offset) throws IOException {

		// The offset is ignored, and the stream gathers all bytes and checks them in when it is
		// closed.
		return new ELOFtpPostboxOutputStream(this);
	}

	@Override
	public InputStream createInputStream(long offset) throws IOException {

		// Checks the file out again with its data, because the constructor fetches metadata only.
		ConfigFile configFile = getConfigFile(true);
		ByteArrayInputStream bis = new ByteArrayInputStream(configFile.getFileData().getData());
		// If offset exceeds the data length, skip stops at the end and the stream is empty.
		if (offset > 0)
			bis.skip(offset);
		return bis;
	}

	public boolean doesExist() {

		return m_configFile != null;
	}
	
	@Override
	public boolean delete() {

		boolean ret = false;
		
		if (m_fileType == FILETYPE_FILE) {
			
			ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();
			
			// The owner name holds the id as text, so the same lookup as getConfigFile builds the
			// server path.
			int userId = wrapper.lookupUserName(m_ownerName);
			String configPath = userId + "/postbox/" + m_name;
			try {
				
				IXConnection client = wrapper.getIx();
				client.ix().deleteConfigFiles(
					new String[]{configPath}, wrapper.getCons().getLOCK().getNO()
					);
				ret = true;
			}
			catch (RemoteException ex) {
				ex.printStackTrace(System.out);
			}
		}
		else {
			
			File localDir = resolveLocalDir();
			if (localDir != null && localDir.isDirectory())
				ret = localDir.delete();
		}
		return ret;
	}
	
	public List<FtpFile> listFiles() {

		return null;
	}
	
	private ConfigFile getConfigFile(boolean getFileData) {
		
		ConfigFile ret = null;
		ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();

		int userId = wrapper.lookupUserName(m_ownerName);
		String configPath = userId + "/postbox/" + m_name;
		
		try {
			
			IXConnection client = wrapper.getIx();
			ConfigFileZ configz = null;
			if (getFileData)
				configz = ConfigFileC.mbAll;
			else
				configz = ConfigFileC.mbNoFileData;
			ConfigFile[] fileArray = client.ix().checkoutConfigFiles(
				new String[]{configPath}, configz, wrapper.getCons().getLOCK().getNO()
				);
			// Only the first result is used, and a RemoteException leaves null, which doesExist
			// reports as absent.
			ret = fileArray[0];
		}
		catch (RemoteException ex) {
			ex.printStackTrace(System.out);
		}
		return ret;
	}
	
	@Override
	public boolean mkdir() {
		
		ELOFtpConfig config = ELOFtpConfig.getCurrentConfig();
		File tempPath = new File(config.getTempDir(), m_eloFtpUser.getName());
		File currentFile = tempPath;
		boolean ret = false;
		
		String[] parts = m_absolutePath.split("/");
		if (!tempPath.isDirectory())
			ret = tempPath.mkdirs();
		else
			ret = true;
		if (ret) {
			
			// Uses the same path rule as resolveLocalDir, and mkdir creates only the last level,
			// so parent subfolders must already exist.
			for (int i=3; i<parts.length; i++)
				currentFile = new File(currentFile, parts[i]);
			if (isWithin(tempPath, currentFile))
				ret = currentFile.mkdir();
			else
				ret = false;
		}
		return ret;
	}
	
	@Override
	public void refreshProperties() {
	
		if (m_configFile != null) {
			
			Calendar now = Calendar.getInstance();
			TimeZone timeZone = now.getTimeZone();
			// The ISO timestamp is read in the JVM's default time zone.
			m_lastModified = ISODate.toDate(m_configFile.getLastModifiedISO(), timeZone).getTime();
			m_size = m_configFile.getSize();
		}
	}
	
	public boolean setLastModified(long modified) {

		// Reports success without storing the time.
		return true;
	}
	
	public void transferFile(ELOFtpPostboxOutputStream stm) {
		
		ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();

		int userId = wrapper.lookupUserName(m_ownerName);
		// The directory and name are set apart, giving the same "<id>/postbox/<name>" path that
		// getConfigFile reads.
		String configPath = userId + "/postbox";
		
		byte[] byteArray = stm.toByteArray();
		
		try {
			
			IXConnection client = wrapper.getIx();
			ConfigFile configFile = new ConfigFile();
			FileData fileData = new FileData();

			String isoDate = ISODate.parseDate(new Date(), TimeZone.getDefault());

			configFile.setDir(configPath);
			configFile.setName(m_name);
			configFile.setIsDirectory(false);
			configFile.setLastModifiedISO(isoDate);
			
			String contentType = "application/octet-stream";

			fileData.setContentType(contentType);
			fileData.setData(byteArray);
			configFile.setFileData(fileData);

			client.ix().checkinConfigFiles(
				new ConfigFile[]{configFile}, wrapper.getCons().getLOCK().getNO()
				);
		}
		catch (RemoteException ex) {
			ex.printStackTrace(System.out);
		}		
	}
}
