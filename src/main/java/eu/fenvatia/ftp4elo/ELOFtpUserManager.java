package eu.fenvatia.ftp4elo;

import eu.fenvatia.elo.easyapi.ELOUser;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class Implements the FtpServer UserManager Interface
 *
 */
public class ELOFtpUserManager implements UserManager {

	/**
	 * Logger instance
	 */
	protected Logger logger = LoggerFactory.getLogger(ELOFtpUserManager.class);

	/**
	 * A reference to the parent ELOFtpDaemon
	 */
	private ELOFtpDaemon ftpDaemon = null;

	/**
	 * Create a new instance,
	 * @param ftpDaemon The parent ELOFtpDaemon
	 */
	public ELOFtpUserManager(ELOFtpDaemon ftpDaemon) {
		this.ftpDaemon = ftpDaemon;

	}
	
	/**
	 * Our data class for holding the return data of a ResolveUser operation 
	 *
	 */
	private class ResolveUserResult {
		public ELOFtpRepositoryUserManagerImpl UserManager;
		/**
		 * The name with the repository part removed. The other fields are the manager of the
		 * chosen repository and a new user built from that name.
		 */
		public String UserName;
		public ELOFtpUser User;
	}

	/**
	 * Takes a username provided by the FTP-Layer, splits up the selected Repository and actual user name and returns a 
	 * wrapped object with the matching UserManager,UserName and a new ELOFtpUser instance
	 * @param username The username provided by the FTP-Layer, <Username>[<delimiter><RepositoryName>]
	 * @return the resolved user manager, user name and user
	 */
	private ResolveUserResult resolveUser(String username) {
		
		ResolveUserResult ret = null;
	
		// get a repository
		Set<Map.Entry<String, ELOFtpRepository>> es = this.ftpDaemon.getRepositories().entrySet();
		Iterator<Map.Entry<String, ELOFtpRepository>> it = es.iterator();
		ELOFtpRepository rep = null;
		String searchRepName = null;
		
		// split
		String delimiter = this.ftpDaemon.getFtpConfig().getUserPartDelimiter();	
		// Split at the last delimiter so a user name may itself contain it. With delimiter "@",
		// "jdoe@corp@Archive" gives user "jdoe@corp" and repository "Archive".
		if (username.indexOf(delimiter) != -1) {
			searchRepName = username.substring(username.lastIndexOf(delimiter)+1);
			username = username.substring(0, username.lastIndexOf(delimiter));
		}
		
		while (it.hasNext()) {
			Map.Entry<String, ELOFtpRepository> entry = it.next();
			
			// Without a repository part, the first entry the map's iterator yields is used.
			// Repository names are matched ignoring case.
			if ( (searchRepName == null) || (searchRepName.compareToIgnoreCase(entry.getKey()) == 0) )
			{
				rep =  entry.getValue();
				break;
			}
		}

		// An unknown repository name resolves to nothing
		if (rep == null)
			return null;

		//
		// User
		//
		ELOUser eloUser = new ELOUser();
		eloUser.setUserName(username);
		ret = new ResolveUserResult();
		ret.UserName = username;
		ret.UserManager = (ELOFtpRepositoryUserManagerImpl) rep.getUserManager();
		ret.User = new ELOFtpUser(eloUser);
				
		return ret;

	}
	


	/**
	 * @see org.apache.ftpserver.ftplet.UserManager#authenticate(org.apache.ftpserver.ftplet.Authentication)
	 */
	public User authenticate(Authentication authentication)
			throws AuthenticationFailedException {


		// Only UsernamePasswordAuthentication carries a name. For any other type the empty name
		// goes into the repository lookup.
		String username ="";
		if (authentication instanceof UsernamePasswordAuthentication) {
			username = ((UsernamePasswordAuthentication) authentication).getUsername();
		}

		// find the repository and username
		ResolveUserResult rr = this.resolveUser(username);
		if (rr == null)
			throw new AuthenticationFailedException("Unknown repository in user name " + username);

		// replace the auth object with our fixed username
		authentication = new ELOFtpUserPassAuthProxy((UsernamePasswordAuthentication) authentication, rr.UserName);

		
		// The repository manager sees the name without the repository part. The password and
		// metadata come from the original authentication.
		return rr.UserManager.authenticate( authentication);
	}


	
	/**
	 * @see org.apache.ftpserver.ftplet.UserManager#getAllUserNames()
	 */
	public String[] getAllUserNames() throws FtpException {
		// A single fixed entry, the same name that getAdminName returns.
		String[] ret = new String[1]; 
		ret[0] = ELOFtpRepositoryUserManagerImpl.ADMIN_USER_NAME;
		return ret;
	}




	/**
	 * @see org.apache.ftpserver.ftplet.UserManager#delete(java.lang.String)
	 */
	public void delete(String username) throws FtpException {
		
		// find the repository and username
		ResolveUserResult rr = this.resolveUser(username);
		
		
		rr.UserManager.delete(username);
		
	}



	
	/**
	 * @see org.apache.ftpserver.ftplet.UserManager#doesExist(java.lang.String)
	 */
	public boolean doesExist(String username) throws FtpException {
		
		// find the repository and username
		ResolveUserResult rr = this.resolveUser(username);
		
		
		return rr.UserManager.doesExist(username);
	}




	/**
	 * @see org.apache.ftpserver.ftplet.UserManager#getAdminName()
	 */
	public String getAdminName() {
		return ELOFtpRepositoryUserManagerImpl.ADMIN_USER_NAME;
	}




	/**
	 * @see org.apache.ftpserver.ftplet.UserManager#getUserByName(java.lang.String)
	 */
	public User getUserByName(String username) throws FtpException {
		
		// find the repository and username
		ResolveUserResult rr = this.resolveUser(username);
		if (rr == null)
			return null;
		
		return rr.UserManager.getUserByName(username);
		
		
	}



	
	/**
	 * @see org.apache.ftpserver.ftplet.UserManager#isAdmin(java.lang.String)
	 */
	public boolean isAdmin(String username) throws FtpException {
		// find the repository and username
		ResolveUserResult rr = this.resolveUser(username);
		
		// Unlike delete, doesExist and getUserByName, this passes the name without the repository
		// part.
		return rr.UserManager.isAdmin(rr.UserName);
	}




	/**
	 * @see org.apache.ftpserver.ftplet.UserManager#save(org.apache.ftpserver.ftplet.User)
	 */
	public void save(User user) throws FtpException {

		// find the repository and username
		ResolveUserResult rr = this.resolveUser(user.getName());
		
		// Only the name of the given user is used. The repository manager receives a new
		// ELOFtpUser built from that name.
		rr.UserManager.save(rr.User);
	}



	/**
	 * This class holds nothing to release.
	 */
	public void stop() {
	}


}
