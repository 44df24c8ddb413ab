/*
 * A virtual directory listing the config files found under one IX config path. Each listFiles call
 * checks out their metadata without data or a lock, and wraps each file in an ELOFtpPostboxFile
 * under this folder's FTP path. The folder always reports that it exists and keeps no modification
 * time that was set.
 */
package eu.fenvatia.ftp4elo;

import de.elo.ix.client.ConfigFile;
import de.elo.ix.client.ConfigFileC;
import de.elo.ix.client.ConfigFileZ;
import de.elo.ix.client.IXConnection;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;

/**
 * ELO Ftp config file folder
 */
public class ELOFtpConfigFileFolder extends ELOFtpFileBase {

	/**
	 * Config path
	 */
	protected String m_configPath = null;

	/**
	 * Constructor
	 * 
	 * @param eloFtpUser
	 *            Ftp user context of folder
	 * @param absolutePath
	 *            Absolute path of folder
	 * @param configPath
	 *            Path of config
	 * @throws FtpException
	 *             Ftp exception
	 */
	public ELOFtpConfigFileFolder( ELOFtpUser eloFtpUser, String absolutePath,
			String configPath ) throws FtpException {

		super( eloFtpUser, absolutePath );

		m_configPath = configPath;
		m_lastModified = System.currentTimeMillis();
		m_ownerName = "system";
		m_ownerGroup = "system";
		// The name is the last segment of the config path, so "a/initdata" gives "initdata".
		m_name = new File( configPath ).getName();
		// directory
		m_fileType = FILETYPE_DIRECTORY;
	}

	@Override
	public List<FtpFile> listFiles() {

		ArrayList<FtpFile> ret = new ArrayList<FtpFile>();

		ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();
		IXConnection ixClient = wrapper.getIx();

		ConfigFileZ configz = ConfigFileC.mbNoFileData;

		try {
			// On a RemoteException the error is printed and an empty list is returned.
			ConfigFile[] fileArray = ixClient.ix().checkoutConfigFiles(
					new String[] { m_configPath }, configz,
					wrapper.getCons().getLOCK().getNO() );

			for ( int i = 0; i < fileArray.length; ++i ) {
				ELOFtpPostboxFile postboxFile = new ELOFtpPostboxFile(
						m_eloFtpUser, m_absolutePath + "/" + fileArray[i].getName(), fileArray[i], 0 );
				ret.add( postboxFile );
			}
		}
		catch ( RemoteException ex ) {
			ex.printStackTrace( System.out );
		}
		return ret;
	}

	@Override
	public boolean doesExist() {

		return true;
	}

	@Override
	public boolean setLastModified( long modified ) {

		// Accepts any value but stores nothing.
		return true;
	}
}
