/*
 * Presents a fixed virtual directory whose listing is rebuilt on every listFiles call. The listing
 * holds three repository folders, each bound to a special folder id from ELOFtpGlobals, plus one
 * config file folder for "initdata". A child whose constructor throws FtpException is printed to
 * standard output and left out, so the listing can be shorter than four entries. The folder always
 * reports that it exists, and it keeps its modification time only in memory.
 */
package eu.fenvatia.ftp4elo;

import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;

/**
 * ELO Ftp folder <I>administration</I>.
 * <br/>It contains the following folders:
 * <ul><li>eloscripts - ELO scripts</li><li>ixscripts - Ix scripts</li><li>jclientscripts - JClient scripts</li><li>initdata - config files</li></ul>
 */
public class ELOFtpAdministrationFolder extends ELOFtpFileBase {

	public ELOFtpAdministrationFolder( ELOFtpUser eloFtpUser, String absolutePath )
		throws FtpException {
		
		super( eloFtpUser, absolutePath );
		
		// Only the exact path "/administration" receives these directory attributes; any other
		// path keeps what the base constructor set.
		if ( absolutePath.compareTo( "/administration" ) == 0 ) {
			m_lastModified = System.currentTimeMillis();
			m_ownerName = "system";
			m_ownerGroup = "system";
			m_name = "administration";
			// directory
			m_fileType = FILETYPE_DIRECTORY;
		}
	}
	
	/* (non-Javadoc)
	 * @see org.apache.ftpserver.ftplet.FtpFile#doesExist()
	 */
	@Override
	public boolean doesExist() {
		return true;
	}

	/* (non-Javadoc)
	 * @see org.apache.ftpserver.ftplet.FtpFile#listFiles()
	 */
	@Override
	public List<FtpFile> listFiles() {
		
		ArrayList<FtpFile> ret = new ArrayList<FtpFile>();
		
		// folderIds and folderNames are parallel arrays, so index i pairs an id with its path
		// segment and both must be changed together.
		String[] folderIds = { ELOFtpGlobals.SPECIAL_FOLDER_ELOSCRIPTS,
				ELOFtpGlobals.SPECIAL_FOLDER_IXSCRIPTINGBASE,
				ELOFtpGlobals.SPECIAL_FOLDER_JCLIENTSCRIPTINGBASE};
		String[] folderNames = { "eloscripts", "ixscripts", "jclientscripts" };
		
		for ( int i = 0; i < folderNames.length; ++i ) {
			try {
				ELOFtpRepositoryFolder repFolder = new ELOFtpRepositoryFolder(
						m_eloFtpUser,
						m_absolutePath + "/" + folderNames[i],
								folderIds[i] );
				ret.add( repFolder );
			}
			catch ( FtpException fex ) {
				fex.printStackTrace( System.out );
			}
		}
		
		try {
			// The child's name is the last segment of "initdata", taken by ELOFtpConfigFileFolder.
			ret.add( new ELOFtpConfigFileFolder(
					m_eloFtpUser,
					m_absolutePath + "/",
					"initdata" ) );
		}
		catch ( FtpException fex ) {
			fex.printStackTrace( System.out );
		}

		
		return ret;
	}
	
	@Override
	public boolean setLastModified( long modified ) {
		
		// The value is kept in this object only and is not sent to the repository.
		m_lastModified = modified;
		return true;
	}


}
