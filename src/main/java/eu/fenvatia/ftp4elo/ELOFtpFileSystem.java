package eu.fenvatia.ftp4elo;

import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;

/**
 * 	
 * {@link ELOFtpFileSystem} implements the factory for ELO virtual file system views
 * used by {@link ELOFtpUser} objects.
 */
public class ELOFtpFileSystem implements FileSystemFactory {
	
    /**
     * Create a file system view for an authenticated user.
     */
    public FileSystemView createFileSystemView(User user) throws FtpException {                	
    	// A new view is built for every call. The user must be an ELOFtpUser, because the view
    	// constructor casts it.
    	return new ELOFtpFileSystemView(user);
    }
}
