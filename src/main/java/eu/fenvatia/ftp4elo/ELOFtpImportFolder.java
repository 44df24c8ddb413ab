/*
 * Shows the import root as a read-only directory whose children are the configured import
 * directories. The configuration is read on every listing, and each entry appears under this
 * folder's path plus its alias through the native file wrapper.
 */
package eu.fenvatia.ftp4elo;

import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.FtpFile;

/**
 * 
 * {@link ELOFtpImportFolder} provides the implementation for an
 * import folder
 */
public class ELOFtpImportFolder extends ELOFtpFileBase {
	
	public ELOFtpImportFolder(ELOFtpUser eloFtpUser, String absolutePath) {
		super(eloFtpUser, absolutePath);
		
		m_canRead = true;
		m_canWrite = false;
		
		m_ownerName = "system";
		m_ownerGroup = "system";
		
		// The time of construction serves as the modification date.
		m_lastModified = System.currentTimeMillis();
		
        m_fileType = ELOFtpFileBase.FILETYPE_DIRECTORY;           
	}
	/**
	 * Always reported as present, even with no import directories configured.
	 */
	public boolean doesExist() {
		return true;
	}
	
    public List<FtpFile> listFiles() {
        ArrayList<FtpFile> ret = new ArrayList<FtpFile>();
        
        ELOFtpConfig config = ELOFtpConfig.getCurrentConfig();        
        
        List<ImportDir> lstImportDirs = config.importdirs();
        for (ImportDir idir:lstImportDirs) {
            String aliasName=idir.getAlias();
            String absPath = m_absolutePath + "/";
            absPath=absPath+aliasName;
                            
            File importDir = new File(idir.getPath());
            
            // Aliases whose path is not an existing directory are left out of the listing.
            if (importDir.isDirectory()) 
                ret.add(new ELOFtpNativeFtpFile(absPath, importDir, m_eloFtpUser));
        }                
        
        return ret;        
    }
	
	/**
	 * Only the in-memory value changes, and the result is always true.
	 */
	public boolean setLastModified(long modified) {
		m_lastModified=modified;  
		return true;
	}	
}
