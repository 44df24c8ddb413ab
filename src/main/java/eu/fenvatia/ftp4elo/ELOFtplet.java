/*
 * Ends the ELO session when an FTP client disconnects: an ELOFtpUser is logged out, any failure is
 * ignored, and DISCONNECT is returned either way.
 */
package eu.fenvatia.ftp4elo;

import java.io.IOException;

import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;

public class ELOFtplet extends DefaultFtplet {
	
	public FtpletResult onDisconnect(FtpSession session)
			throws FtpException, IOException {
		
		User user = session.getUser();
		if (user instanceof ELOFtpUser) {
			
			try {
			
				ELOFtpUser ftpUser = (ELOFtpUser) user;
				ftpUser.logout();
			}
			catch (Exception e) {
				// On error, at least issue disconnect
			}
		}
		
		// DISCONNECT tells the FTP server to close the connection.
		return FtpletResult.DISCONNECT;
	}

}
