package eu.fenvatia.ftp4elo;

import de.elo.ix.client.CheckoutUsersZ;
import de.elo.ix.client.ConfigFile;
import de.elo.ix.client.ConfigFileC;
import de.elo.ix.client.ConfigFileZ;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockZ;
import de.elo.ix.client.UserInfo;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;

/**
 * Main class for the system postbox folder.
 * Contains a list of all ELO users.
 * Every user folder contains the postbox documents for this user. 
 */
public class ELOFtpPostbox extends ELOFtpConfigFileFolder {

	/**
	 * User id.
	 */
	private int m_userId = 0;
	
	/**
	 * Main ctor. 
	 * Checks only if the user exists.
	 * @param eloFtpUser User context.
	 * @param absolutePath Absolute path.
	 * @throws FtpException if the user does not exist.
	 */
	public ELOFtpPostbox(ELOFtpUser eloFtpUser, String absolutePath) throws FtpException {

		this(eloFtpUser, absolutePath, -1);
	}
	
	/**
	 * Constructor with user id.
	 * @param eloFtpUser User context.
	 * @param absolutePath Absolute path.
	 * @param userId User id, or -1 to look it up from the path.
	 * @throws FtpException if the user does not exist.
	 */
	public ELOFtpPostbox(
		ELOFtpUser eloFtpUser, String absolutePath, int userId
		) throws FtpException {

		super(eloFtpUser, absolutePath, "");
		
		// Only the exact path "/postbox" is the system folder. It gets user id -2 so it differs
		// from both a real user and the -1 "not found" result.
		if (absolutePath.compareTo("/postbox") == 0) {
			m_userId = -2;
			m_lastModified = System.currentTimeMillis();
			m_ownerName = "system";
			m_ownerGroup = "system";
			m_name = "postbox";
			m_fileType = FILETYPE_DIRECTORY;
		}
		else {
			File path = new File(absolutePath);
			String postboxUserName = path.getName();
			if (userId == -1)
				m_userId = eloFtpUser.getIxWrapper().lookupUserName(postboxUserName);
			else
				m_userId = userId;
			
			m_configPath = m_userId + "/postbox/" + "*";
			m_lastModified = System.currentTimeMillis();
			// Owner name and group hold the numeric user id as text. ELOFtpPostboxOutputStream
			// parses it back with Integer.parseInt.
			m_ownerName = new StringBuilder().append(m_userId).toString();
			m_ownerGroup = new StringBuilder().append(m_userId).toString();
			m_name = postboxUserName;
			m_fileType = FILETYPE_DIRECTORY;
			// Lookup yields -1 when the name is unknown. The fields are already set, but the
			// object is rejected.
			if (m_userId == -1)
				throw new FtpException("User not present");
		}
	}
	
	/**
	 * @see ELOFtpFileBase#doesExist()
	 */
	@Override
	public boolean doesExist() {
		// Always true, for the system folder and for every user folder.
		return true;
	}
	
	/**
	 * @see ELOFtpConfigFileFolder#listFiles()
	 */
	@Override
	public List<FtpFile> listFiles() {
	
		// Only the system folder lists users. User folders list their config files, owned by
		// their user.
		if (m_userId == -2)
			return listFilesUsers();
		return listFilesPostbox();
	}
	
	/**
	 * Returns a list of all users.
	 * @return list of all user folders of the postbox folder.
	 */
	private List<FtpFile> listFilesUsers() {

		ArrayList<FtpFile> ret = new ArrayList<FtpFile>();
		
		ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();
		IXConnection ixClient = wrapper.getIx();
		try {
		
			LockZ lockz = wrapper.getCons().getLOCK().getNO();
			CheckoutUsersZ checkoutz = wrapper.getCons().getCHECKOUT_USERS().getALL_USERS();
			UserInfo[] userArray = ixClient.ix().checkoutUsers(null, checkoutz, lockz);
			
			for (UserInfo uinfo : userArray) {

				String name = uinfo.getName();
				String[] userProps = uinfo.getUserProps();
				wrapper.getCons().getUSER_INFO();
				// The first user property overrides the display name if set
				String ntName = userProps[0];
				if (ntName != null && ntName.compareTo("") != 0)
					name = ntName;
				// The folder name may be the first user property, but the id is passed directly,
				// so no name lookup is done for it.
				ELOFtpPostbox postbox = new ELOFtpPostbox(m_eloFtpUser, m_absolutePath + "/" + name, uinfo.getId());
				ret.add(postbox);
			}
		}
		catch (RemoteException ex) {
			// On a server error the users collected so far are returned.
			ex.printStackTrace(System.out);
		}
		catch (FtpException fex) {
			fex.printStackTrace(System.out);
		}
		return ret;
	}
	
	/**
	 * Reads the postbox documents of this user.
	 * @return List with postbox files (ConfigFile objects).
	 */
	private List<FtpFile> listFilesPostbox() {

		ArrayList<FtpFile> ret = new ArrayList<FtpFile>();

		ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();

		IXConnection ixClient = wrapper.getIx();
		ConfigFileZ configz = ConfigFileC.mbNoFileData;
		
		String postboxDir = m_userId + "/postbox/" + "*";

		try {
			
			ConfigFile[] fileArray = ixClient.ix().checkoutConfigFiles(
				new String[]{postboxDir}, configz, wrapper.getCons().getLOCK().getNO()
				);
	
			for (int i=0; i<fileArray.length; i++) {
			
				ELOFtpPostboxFile postboxFile = new ELOFtpPostboxFile(
					m_eloFtpUser, m_absolutePath + "/" + fileArray[i].getName(), fileArray[i], m_userId
					);
				ret.add(postboxFile);
			}
		}
		catch (RemoteException ex) {
			ex.printStackTrace(System.out);
		}
		return ret;
	}
	
	/**
	 * Stores the modification time in memory only.
	 * @see ELOFtpFileBase#setLastModified(long)
	 */
	@Override
	public boolean setLastModified(long modified) {

		m_lastModified = modified;
		return true;
	}
}
