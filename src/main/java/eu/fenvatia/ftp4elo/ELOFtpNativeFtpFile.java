/*
 * Extends the server's native file so that a move into a postbox path copies the data into the
 * repository instead of renaming on disk. The native class keeps its file, user and name private,
 * so both methods reach them by reflection. listFiles re-wraps every child, so the move rule also
 * applies to entries reached by listing.
 */
package eu.fenvatia.ftp4elo;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.filesystem.nativefs.impl.NativeFtpFile;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;

public class ELOFtpNativeFtpFile extends NativeFtpFile{

    public ELOFtpNativeFtpFile(final String fileName, final File file,
            final User user) {
        super(fileName, file, user);
    }

		
    public boolean move(FtpFile dest) {
    	Class clazz = NativeFtpFile.class;
    	String destFile = dest.getAbsolutePath();
    	String[] parts = destFile.substring(1).split("/");
    	boolean ret = false;
    	
    	// A plain native move is used unless the target lies at least three segments deep under
    	// postbox. "/postbox/box/f.txt" splits to postbox, box and f.txt and is copied.
    	if (parts[0].compareToIgnoreCase("postbox")!=0 || parts.length<3) {    	
    		ret = super.move(dest);
    	} else {
    		FileInputStream fis = null;
    		OutputStream fos = null;
    		File localFile = null;
    		
    		try {
		    	// These names must match the private fields of NativeFtpFile. If either is absent,
		    	// the exception is caught and the move returns false.
		    	Field fldFile = clazz.getDeclaredField("file");
		    	Field fldUser = clazz.getDeclaredField("user");
		    	
		    	fldFile.setAccessible(true);
		    	fldUser.setAccessible(true);
		    	
		    	localFile = (File)fldFile.get(this);
		    	// The cast needs the stored user to be an ELOFtpUser.
		    	ELOFtpUser user = (ELOFtpUser)fldUser.get(this);
		    	
		        ELOFtpPostboxFile targetFile = new ELOFtpPostboxFile(user, destFile, null, -1);
    		
		        fis = new FileInputStream(localFile);
		        // Writes into the postbox target from offset 0.
		        fos = targetFile.createOutputStream(0);
		        
		        int read = 1;
		        int cacheSize = 4096;
		        byte[] buffer = new byte[cacheSize];
		        while (true) {
	                // Copies in 4096-byte blocks until read returns zero or -1.
	                read = fis.read(buffer, 0, buffer.length);
	                if (read > 0) {
	                    fos.write(buffer, 0, read);
	                } else {
	                	break;
	                }
		        }
	
		        ret = true;
    		}
    		catch (Exception ex) {
    			String exString = ex.toString();
    		}
    		finally {
    			if (fis!=null) {
    				try {
						fis.close();
					} catch (Exception ex) {
						String exString = ex.toString();
					}
    			}
    			
    			 if (fos!=null) {
    				try {
						fos.close();
					} catch (Exception ex) {
						String exString = ex.toString();
						// A failure while closing the target also reports the move as failed.
						ret = false;
					}
    			}
    			 
    			 // The local file is deleted only when the copy and its checkin at close succeeded.
    			 if (ret)
    				 localFile.delete();
    		}
    	}
    	
    	return ret;
    }
    
    public List<FtpFile> listFiles() {
    	
    	// Re-wraps each child of the native listing with the same name, file and user. If
    	// reflection fails, the native list is returned unchanged.
    	List<FtpFile> files = super.listFiles();

    	try {
	    	ArrayList<FtpFile> alNewFiles = new ArrayList<FtpFile>();
	    	
	    	Class clazz = NativeFtpFile.class;
	    	Field fldUser = clazz.getDeclaredField("user");
	    	Field fldFileName = clazz.getDeclaredField("fileName");
	    	Field fldFile = clazz.getDeclaredField("file");
	    	
	    	fldUser.setAccessible(true);
	    	fldFile.setAccessible(true);
	    	fldFileName.setAccessible(true);
	    	
	    	for (FtpFile file:files) {
	    		User user = (User)fldUser.get(file);
	    		String fileName = (String)fldFileName.get(file);
	    		File nfile = (File)fldFile.get(file);
	    		alNewFiles.add(new ELOFtpNativeFtpFile(fileName, nfile, user));
	    	}
	    	
	    	files = alNewFiles;    	
    	}
    	catch (Exception ex) {
    		String exString = ex.toString();
    	}
    	
    	return files;
    }
}
