/*
 * Base for FTP entries backed by a repository sord. The id constructor sets system ownership, full
 * permissions and directory type, then checks the sord out without a lock. The Sord constructor
 * runs that first, swaps in the given sord and picks file or directory by type. delete and move
 * change the repository through the user's wrapper, while setName only changes the listed name.
 */
package eu.fenvatia.ftp4elo;

import de.elo.ix.client.DocVersion;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.LockZ;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import java.rmi.RemoteException;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;

public abstract class ELOFtpSordBase extends ELOFtpFileBase {
	
	protected String	m_eloObjectId	= "";
	protected Sord		m_eloSord		= null;
	
	public ELOFtpSordBase(ELOFtpUser eloFtpUser, String absolutePath, Sord sord) throws FtpException {
		// Delegating checks the sord out again by its numeric id before the passed sord overwrites
		// it.
		this(eloFtpUser, absolutePath, "" + sord.getId());
		this.m_eloSord = sord;
		if (sord.getType() >= 254) {			
			this.m_fileType = FILETYPE_FILE;
		}
		else {
			this.m_fileType = FILETYPE_DIRECTORY;
		}
		refreshSordData();
	}

	protected ELOFtpSordBase(ELOFtpUser eloFtpUser, String absolutePath, String eloObjectId) throws FtpException {
		super(eloFtpUser, absolutePath);
		this.m_eloObjectId = eloObjectId;
		this.m_ownerName = "system";
		this.m_ownerGroup = "system";
		this.m_lastModified = System.currentTimeMillis();
		this.m_fileType = FILETYPE_DIRECTORY;
		this.m_canRead = true;
		this.m_canWrite = true;
		this.m_canDelete = true;
		
		// A null, empty or "-1" id skips the checkout and leaves m_eloSord null, so doesExist
		// returns false; any checkout failure becomes an FtpException.
		if ((eloObjectId != null) && (eloObjectId.compareToIgnoreCase("-1") != 0) && (eloObjectId.length() > 0)) {
			ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();
			try {
				this.m_eloSord = wrapper.getIx().ix().checkoutSord(eloObjectId, SordC.mbLean, LockC.NO);
			}
			catch(Exception ex) {
				throw new FtpException(ex);
			}
		}
	}
	
	private void refreshSordData() {
	}
	
	@Override
	public boolean delete() {
		boolean ret = false;
		try {
		    ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();
		    // Deletes by GUID; a remote failure prints the trace and returns false.
		    wrapper.deleteObject(m_eloSord.getGuid());
			ret = true;
		}
		catch (RemoteException rex) {
			rex.printStackTrace(System.out);
		}
		return ret;
	}
	
	/**
	 * Renames the sord; a destination in another folder also moves it there.
	 */
	@Override
	public boolean move(FtpFile destination) {
		boolean ret = false;
		IXConnection client = m_eloFtpUser.getIxWrapper().getIx();
		m_eloFtpUser.getIxWrapper().getClientInfo();
		SordZ sordz = m_eloFtpUser.getIxWrapper().getCons().getSORD().getMbLean();
		LockZ lockz  = m_eloFtpUser.getIxWrapper().getCons().getLOCK().getNO();
		try {
            // Sord umbenennen
            String shortName = destination.getName();
            String extension = "";
            // Only documents have an extension split off, so a folder renamed to "a.b" keeps the
            // dot in its name.
            if (this instanceof ELOFtpRepositoryDocument) {
	            if (shortName.indexOf(".") != -1) {
	            	// Renaming "x.pdf" to "y.PDF" stores "y", since the extensions match ignoring
	            	// case; "y.txt" throws before any change and move returns false.
	            	extension = shortName.substring(shortName.lastIndexOf(".")+1);
	            	shortName = shortName.substring(0, shortName.lastIndexOf("."));
	            	// Extension darf nicht geändert werden!
	            	DocVersion dv = m_eloSord.getDocVersion();
	            	if ((dv != null) && (dv.getExt().compareToIgnoreCase(extension) != 0)) {
	            		throw new RemoteException("Unable to change extension of document");
	            	}
	            }
            }
            // The rename is checked in before any move, so it stays in place even if the move
            // below fails.
            m_eloSord.setName(shortName);
            client.ix().checkinSord(m_eloSord, sordz, lockz);
            // Moves only when the destination is another sord entry with a different parent id,
            // and then into that entry's parent.
            if ((destination instanceof ELOFtpSordBase) && ((ELOFtpSordBase) destination).m_eloSord.getParentId() != m_eloSord.getParentId())
            	m_eloFtpUser.getIxWrapper().moveObject(m_eloSord.getGuid(), String.valueOf(((ELOFtpSordBase) destination).m_eloSord.getParentId()));
            ret = true;
        }
	    catch (RemoteException rex) {
	    	rex.printStackTrace(System.out);
	    }		
    	return ret;
	}
	
	public boolean doesExist() { 
		// No sord, or an id of zero or below, counts as missing.
		if ((m_eloSord != null) && (m_eloSord.getId() > 0)) {
			return true;
		}
		return false; 
	}
	
	public String getSordId() {
		// The id string given at construction, which listFiles appends after '$'.
		return m_eloObjectId;
	}
	
	@Override
	public void setName(String name) { 
		// The repository keeps its own name for the sord until move checks a new one in.
		this.m_name = name; 
	}
	
	public boolean setLastModified(long modified) { 
		this.m_lastModified = modified; 
		return true; 
	}
}
