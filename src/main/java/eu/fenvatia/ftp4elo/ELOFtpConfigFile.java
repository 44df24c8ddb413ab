/*
 * Represents one IX config file as an FTP file. Reading checks the file out again with its data.
 * transferFile stores the bytes of an ELOFtpPostboxOutputStream as a new config file under
 * "<userId>/postbox" with this file's name. Admins may read, write and delete; other users cannot
 * read, and may write only when no config file was found. refreshProperties copies size and time
 * from the loaded ConfigFile.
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

/**
 * ELO Ftp Config file of a user
 *
 */
public class ELOFtpConfigFile extends ELOFtpFileBase {

	/**
	 * Config file object
	 */
	protected ConfigFile m_configFile = null;
	/**
	 * Config file path
	 */
	protected String m_configFilePath = null;
	/**
	 * User id of config file
	 */
	protected int m_userId = 0;
	
	/**
	 * Constructor
	 * @param eloFtpUser user object of the ftp actions
	 * @param absolutePath absolute path of the config file
	 * @param configFile config file object
	 * @param configFilePath path of the config file
	 */
	public ELOFtpConfigFile( ELOFtpUser eloFtpUser, String absolutePath,
			ConfigFile configFile, String configFilePath ) {
		
		super( eloFtpUser, absolutePath );
		
		String parentPath = new File( absolutePath ).getParent();
		
		ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();
		
		m_configFile = configFile; 

		// The FTP name is the last path segment, so "/cfg/a.js" gives "a.js".
		m_name = new File( absolutePath ).getName();
		m_ownerName = "system";
		m_ownerGroup = "system";
		
		m_canRead = false;
		m_configFilePath = configFilePath;
		
		// Without a passed ConfigFile, only the metadata is fetched; a RemoteException leaves it
		// null, and doesExist then returns false.
		if ( configFile == null )
			m_configFile = this.getConfigFile( false );
		
		if ( eloFtpUser.isAdmin() ) {
			m_canRead = true;
			m_canWrite = true;
			m_canDelete = true;
		}
		else {
			// Non-admin users get write access only when the file does not exist yet.
			if ( m_configFile == null )
				m_canWrite = true;
		}
	}

	@Override
	public OutputStream createOutputStream( long offset )
			throws IOException {
		
		// transferFile later reads this stream's content through toByteArray.
		return new ELOFtpPostboxOutputStream( this );
	}
	
	@Override
	public InputStream createInputStream( long offset )
			throws IOException {
	
		// A new checkout with full file data is made on each read, because m_configFile may have
		// been loaded without data.
		ConfigFile configFile = this.getConfigFile( true );
		ByteArrayInputStream bis = new ByteArrayInputStream(
				configFile.getFileData().getData() );
		
		// ByteArrayInputStream.skip stops at the end of the data, so an offset of 100 on 60 bytes
		// yields an empty stream.
		if ( offset > 0 )
			bis.skip( offset );
		
		return bis;
	}
	
	@Override
	public boolean doesExist() {

		return ( m_configFile != null );
	}
	
	@Override
	public boolean delete() {
		
		boolean ret = false;
		ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();
		int userId = wrapper.lookupUserName( m_ownerName );
		
		String configPath = m_configFilePath;
		
		try {
			IXConnection client = wrapper.getIx();
			// Deletion uses m_configFilePath without a lock, and true is returned unless a
			// RemoteException occurs.
			client.ix().deleteConfigFiles( 
					new String[] { configPath }, wrapper.getCons().getLOCK().getNO() );
			ret = true;
		}
		catch ( RemoteException ex ) {
			ex.printStackTrace( System.out );
		}
		
		return ret;
	}
	
	@Override
	public List<FtpFile> listFiles() {

		return null;
	}
	
	private ConfigFile getConfigFile( boolean getFileData ) {
		
		ConfigFile ret = null;
		ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();
		int userId = wrapper.lookupUserName( m_ownerName );
		
		String configPath = m_configFilePath;
		
		try {
			IXConnection client = wrapper.getIx();
			ConfigFileZ configz = null;
			// mbAll includes the file data; mbNoFileData returns only the metadata.
			if ( getFileData )
				configz = ConfigFileC.mbAll;
			else
				configz = ConfigFileC.mbNoFileData;
			
			ConfigFile[] fileArray = client.ix().checkoutConfigFiles(
					new String[] { configPath }, configz,
					wrapper.getCons().getLOCK().getNO() );
			// Only the first element of the result is used.
			ret = fileArray[0];
		}
		catch ( RemoteException ex ) {
			ex.printStackTrace( System.out );
		}
		
		return ret;
	}
	
	public String getConfigFilePath() {
		
		return m_configFilePath;
	}
	
	@Override
	public void refreshProperties() {

		// Without a loaded config file, the time and size keep their previous values.
		if ( m_configFile != null ) {
			Calendar now = Calendar.getInstance();
			TimeZone timeZone = now.getTimeZone();
			// The ISO timestamp is read in the local time zone and converted to epoch
			// milliseconds.
			m_lastModified = ISODate.toDate( m_configFile.getLastModifiedISO(),
					timeZone ).getTime();
			m_size = m_configFile.getSize();
		}
	}
	
	@Override
	public boolean setLastModified( long modified ) {
		
		// Accepts any value but stores nothing.
		return true;
	}
	
	public void transferFile( ELOFtpPostboxOutputStream stm ) {
		
		ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();
		int userId = wrapper.lookupUserName( m_ownerName );
		// The user id comes from m_ownerName, which the constructor sets to "system"; an id of 12
		// gives the directory "12/postbox", whatever m_configFilePath holds.
		String configPath = String.valueOf( userId ) + "/postbox";
		byte[] byteArray = stm.toByteArray();
		
		try {
			IXConnection client = wrapper.getIx();
			ConfigFile configFile  = new ConfigFile();
			FileData fileData = new FileData();
			
			// The timestamp is formatted in the JVM's default time zone.
			String isoDate = ISODate.parseDate( new Date(), TimeZone.getDefault() );
			
			configFile.setDir( configPath );
			configFile.setName( m_name );
			configFile.setIsDirectory( false );
			configFile.setLastModifiedISO( isoDate );
			fileData.setContentType( "application/octet-stream" );
			fileData.setData( byteArray );
			configFile.setFileData( fileData );
			
			// A RemoteException is only printed, so the caller gets no sign that the check-in
			// failed.
			client.ix().checkinConfigFiles( new ConfigFile[] { configFile },
					wrapper.getCons().getLOCK().getNO() );
		}
		catch ( RemoteException ex ) {
			ex.printStackTrace( System.out );
		}
	}
}
