/*
 * Exposes one repository object as a read-only directory whose entries are that object's document
 * versions. The constructor checks out the object named by the last path segment without a lock,
 * and keeps the result only when the sord type is at least 254. doesExist and listFiles both
 * depend on that kept EditInfo, while the folder named "chaos" itself exists but lists nothing.
 */
package eu.fenvatia.ftp4elo;

import de.elo.ix.client.DocVersion;
import de.elo.ix.client.Document;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.IXConnection;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;

/**
 * ELO Ftp chaos folder
 */
public class ELOFtpChaosFolder extends ELOFtpFileBase {

	/**
	 * Stays null for the "chaos" folder, after a RemoteException, or when the sord type is below
	 * 254.
	 */
	private EditInfo m_editInfo = null;

	/**
	 * Constructor
	 * @param eloFtpUser Ftp user context of folder
	 * @param absolutePath Absolute path of folder
	 */
	public ELOFtpChaosFolder( ELOFtpUser eloFtpUser, String absolutePath ) {

		super( eloFtpUser, absolutePath );
		m_canRead = true;
		m_canWrite = false;
		m_canDelete = false;
		// directory
		m_fileType = FILETYPE_DIRECTORY;
		m_ownerName = "system";
		m_ownerGroup = "system";
		m_lastModified = System.currentTimeMillis();
		
		// Any name other than "chaos" is used as the object id for checkoutDoc. The folder named
		// "chaos" itself loads nothing and lists no entries.
		if ( m_name.compareTo( "chaos" ) != 0 ) {
			try {
				ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();
				IXConnection client = wrapper.getIx();
				EditInfo editInfo = client.ix().checkoutDoc( m_name, "-1",
						wrapper.getCons().getEDIT_INFO().getMbSordDoc(),
						wrapper.getCons().getLOCK().getNO() );
				// A checked-out object with a lower type is discarded, so doesExist then returns
				// false for this name.
				if ( editInfo.getSord().getType() >= 254 ) {
					m_editInfo = editInfo;
				}
			}
			catch ( RemoteException ex ) {
				// The error is only printed, and m_editInfo stays null.
				ex.printStackTrace( System.out );
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.ftpserver.ftplet.FtpFile#doesExist()
	 */
	@Override
	public boolean doesExist() {
		
		if ( m_editInfo != null || m_name.compareTo( "chaos" ) == 0 )
			
			return true;
		else
			return false;
	}

	@Override
	public List<FtpFile> listFiles() {

		ArrayList<FtpFile> fileList = new ArrayList<FtpFile>();

		// An FtpException from ELOFtpRepositoryDocument ends the loop early, and the entries
		// already added are still returned.
		try {
			if ( m_editInfo != null ) {

				Document doc = m_editInfo.getDocument();
				int index = 0;
				String delimiter = "$";

				// Each entry name joins the position, W or V, guid and MD5 with "$"; the second
				// version, a work version with guid G and MD5 M, becomes "1$W$G$M".
				for ( DocVersion dv : doc.getDocs() ) {
					String prefix = dv.isWorkVersion() ? "W" : "V";

					String fileName = String.valueOf( index ) + delimiter
							+ prefix + delimiter + dv.getGuid() + delimiter
							+ dv.getMd5();

					String absPath = m_absolutePath + "/" + fileName;
					ELOFtpRepositoryDocument repDoc = new ELOFtpRepositoryDocument(
							m_eloFtpUser, absPath, m_editInfo.getSord(), dv );
					fileList.add( repDoc );
					index++;
				}
			}
		}
		catch ( FtpException e ) {
		}

		return fileList;
	}

	@Override
	public boolean setLastModified( long modified ) {
		
		// Stored in memory only.
		m_lastModified = modified;
		return true;
	}
}
