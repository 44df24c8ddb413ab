/*
 * Virtual top-level directory: listFiles builds fixed entries for postbox, archive, chaos and
 * administration, plus import when import directories are configured. The archive starts at the
 * configured root folder id, or at SPECIAL_FOLDER_ARCROOT when that id is null or empty.
 */
package eu.fenvatia.ftp4elo;

import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;

public class ELOFtpRootDir extends ELOFtpFileBase {

	public ELOFtpRootDir(ELOFtpUser eloFtpUser, String absolutePath) throws FtpException {
		super(eloFtpUser, absolutePath);
		m_ownerName    = "system";
		m_ownerGroup   = "system";
		m_lastModified = System.currentTimeMillis();
		m_fileType     = FILETYPE_DIRECTORY;
	}
	
	public List<FtpFile> listFiles() {
		ArrayList<FtpFile> ret = new ArrayList<FtpFile>();
		try {
			ELOFtpIXConfig config = (ELOFtpIXConfig)m_eloFtpUser.getIxWrapper().getConfig();
			String parentGuid = "";
			if ((config.getRootFolderID() == null) || (config.getRootFolderID().length() == 0)) {
				parentGuid = ELOFtpGlobals.SPECIAL_FOLDER_ARCROOT;
			}
			else {
				parentGuid = config.getRootFolderID();
			}
			// If building an entry throws, the list ends there and the entries added before it are
			// returned.
			ret.add(new ELOFtpPostbox(this.m_eloFtpUser, "/postbox"));
			ret.add(new ELOFtpRepositoryRoot(this.m_eloFtpUser, "/archive", parentGuid));
			ret.add(new ELOFtpChaosFolder(this.m_eloFtpUser, "/chaos"));
			ret.add(new ELOFtpAdministrationFolder(this.m_eloFtpUser, "/administration"));
			if (ELOFtpConfig.getCurrentConfig().importdirs().size() > 0) {
				ret.add(new ELOFtpImportFolder((m_eloFtpUser), "/import"));
			}
		}
		catch(Exception ex) {
			
		}
		return ret;
	}
	
	/**
	 * Reported as existing because it has no repository object behind it.
	 */
	public boolean doesExist() { return true; }
	
	public boolean setLastModified(long modified) { 
		this.m_lastModified = modified; 
		return true; 
	}
}
