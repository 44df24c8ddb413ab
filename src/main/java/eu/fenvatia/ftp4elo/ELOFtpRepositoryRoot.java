/*
 * Top folder of the archive tree: the GUID passed in is checked out as the object id, and the
 * entry is then shown as a system-owned directory modified now.
 */
package eu.fenvatia.ftp4elo;

import org.apache.ftpserver.ftplet.FtpException;

public class ELOFtpRepositoryRoot extends ELOFtpRepositoryFolder {
	public ELOFtpRepositoryRoot(ELOFtpUser eloFtpUser, String absolutePath, String parentGuid) throws FtpException {
		super(eloFtpUser, absolutePath, parentGuid);
		m_ownerName    = "system";
		m_ownerGroup   = "system";
		m_lastModified = System.currentTimeMillis();
		m_fileType     = FILETYPE_DIRECTORY;
	}
}
