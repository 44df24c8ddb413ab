package eu.fenvatia.ftp4elo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.ftpserver.ftplet.FtpFile;

/**
 * 
 * {@link ELOFtpFileBase} implements common code for all virtual file
 * representations. Properties are held in protected fields which subclasses
 * fill, optionally refreshing them in {@link #refreshProperties()}.
 */
public abstract class ELOFtpFileBase implements FtpFile {
	
	/** file type constant for a regular file */
	public static final int FILETYPE_FILE=0;
	
	/** file type constant for a directory */
	public static final int FILETYPE_DIRECTORY=1;
	
	/**
	 * Virtual path exactly as given to the constructor. getName is derived from its last segment,
	 * and setName does not change this field.
	 */
	protected String m_absolutePath = "";
	
	/**
	 * Default permissions are read-only. Subclasses enable writing or deletion by setting these
	 * fields in their constructor or in refreshProperties.
	 */
	protected boolean m_canRead = true;
	protected boolean m_canWrite = false;
	protected boolean m_canDelete = false;
	
	protected ELOFtpUser m_eloFtpUser = null;	
	
	protected boolean m_isHidden = false;
	
	/**
	 * Must hold FILETYPE_FILE or FILETYPE_DIRECTORY. isFile and isDirectory compare against
	 * exactly these values, so any other value makes both return false.
	 */
	protected int m_fileType = FILETYPE_FILE;
	protected long m_lastModified = 0;
	protected int m_linkCount = 0;
	protected String m_name = "";
	protected String m_ownerName = "";
	protected String m_ownerGroup = "";

	protected long m_size = 0;

	/**
	 * base-constructor which sets the ELOFTPUser and name of the virtual file 
	 * @param eloFtpUser
	 * @param absolutePath
	 */
	public ELOFtpFileBase(ELOFtpUser eloFtpUser, String absolutePath) {	
        m_absolutePath = absolutePath;
        m_eloFtpUser = eloFtpUser;
        // Only the last path segment is kept, e.g. "/archive/a/b.txt" gives "b.txt".
        m_name = new File(absolutePath).getName();
    }
	
	/**
	 * always throws an IOException
	 * since this virtual file provides no content
	 * @param offset (not used)
	 */
    public InputStream createInputStream(final long offset) throws IOException {
        // Subclasses that serve content override this. The offset is ignored here.
        throw new IOException("Cannot create input stream");
    }
	
    /**
	 * always throws an IOException
	 * since this virtual file is not writable
	 * @param offset (not used)
	 */
	public OutputStream createOutputStream(final long offset) throws IOException {
		  throw new IOException("Cannot create output stream");		
	}
    
    /**
     * delete is always false here.     
     * Override this method to support deletion.
     * @return false
     */
    public boolean delete() {
        return false;
    }
    
    /**
     * this method returns always null here.
     * So no physical access to a physical object is possible.
     */
    public Object getPhysicalFile() {
        return null;
    }
    
    /**
     * mkdir is always false here.     
     * Override this method to support creating directories.
     * @return false 
     */
    public boolean mkdir() {
        return false;
    }
  
    
    /**
     * moves the file into another FtpFile object.
     * Since the base implementation does not allow file operations further, this method is always false 
     * @return false
     */
    public boolean move(FtpFile destination) {
        return false;
    }

    /**
     * returns the absolute path from our virtual file
     * @return your current absolute Path
     */
    public String getAbsolutePath() {
    	return m_absolutePath;
    }
    
    /**
     * returns the ELOFtpUser Object
     * @return the ELOFtpUser Object  
     */
    public ELOFtpUser getELOFtpUser() {
    	return m_eloFtpUser;
    }
    
    /**
     * return the Groupname from this virtual file
     * @return String with Groupname
     */
    public String getGroupName() {
    	// Every property getter calls refreshProperties before reading its field, so an override
    	// can reload values from storage on each request.
    	refreshProperties();
    	return m_ownerGroup;    	
    }
    
    /**
     * returns the lastmodified date
     * @return long with ms since 1970
     */
    public long getLastModified() {
    	refreshProperties();
    	   	
    	return m_lastModified;
    }

    /**
     * returns the linkCount from our virtual file
     * @return the link count
     */
    public int getLinkCount() {  
    	refreshProperties();
    	    	
    	return m_linkCount;
    }

    /**
     * @return the filename
     * @see org.apache.ftpserver.ftplet.FtpFile#getName()
     */
    public String getName() {
    	refreshProperties();
    	
    	return m_name;
    }

    /**
     * getOwnerName returns the owner of this virtual file
     * @return the owner name
     */
    public String getOwnerName() {
    	refreshProperties();
    	
    	return m_ownerName;
    }
    
    /**
     * @return the size of the file in bytes.
     */
    public long getSize() {
    	refreshProperties();
    	
    	return m_size;
    }
    
    /**
     * Returns if the file represents a directory
     * @return true or false 
     */
    public boolean isDirectory() {
    	refreshProperties();
    	
    	if (m_fileType == FILETYPE_DIRECTORY) {
    		return true;    		
    	}
    	
    	return false;
    }
    
    /**
     * Returns if the file represents a regular file
     * @return true or false
     */
    public boolean isFile() {
    	refreshProperties();
    	
    	if (m_fileType == FILETYPE_FILE) {
    		return true;
    	}
    	
        return false;
    }

    /**
     * @return <code>true</code> if the file is hidden otherwise
     * <code>false</code>
     * @see org.apache.ftpserver.ftplet.FtpFile#isHidden()
     */
    public boolean isHidden() {
    	refreshProperties();
    	    	
        return m_isHidden;
    }

    /**
     * Returns whether the file is readable; true unless a subclass changes it
     */
    public boolean isReadable() {
    	refreshProperties();
        return m_canRead;
    }

    /**
     * Returns whether the file is removable; false unless a subclass changes it
     */
    public boolean isRemovable() {
    	refreshProperties();    	
        return m_canDelete;
    }

    /**
     * Returns whether the file is writable; false unless a subclass changes it
     */
    public boolean isWritable() {
    	refreshProperties();
        return m_canWrite;
    }

    /**
     * Hook run at the start of every getter, which means it runs many times per listing. The base
     * version does nothing, so constructor values stand.
     */
    protected void refreshProperties() {
    	
    	/**
    	 * You should override this method to collect data from underlying Storage for every request from ftplet
    	 */
    	
    }

	/**
	 * Allows dynamic changing of filename
	 * @param name
	 */
	public void setName(String name) {
		// Only the name field changes; m_absolutePath keeps its old last segment.
		m_name = name;
		
	}

	/**
	 * Allows dynamic changing of ownername
	 */
	public void setOwnerName(String ownerName) {
		m_ownerName = ownerName;
		
	}
}
