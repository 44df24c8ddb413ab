/*
 * Connects Apache FtpServer's user handling to the repository. A service wrapper built at
 * construction serves the user and group lookups. authenticate resolves the user and applies the
 * optional logon-group filter, then logs in a fresh per-user wrapper with the supplied password
 * and returns that logged-in ELOFtpUser. Saving and deleting users throw, the listing and admin
 * methods know only the fixed Administrator name, and stop logs the shared wrapper out.
 */
package eu.fenvatia.ftp4elo;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.ELOUser;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ELOFtpRepositoryUserManagerImpl implements ELOFtpRepositoryUserManager, UserManager {

	protected Logger									m_logger			= LoggerFactory.getLogger(ELOFtpRepositoryUserManager.class); 
	public static final String 							ADMIN_USER_NAME 			= "Administrator";
	public static final String 							UNSUPPORTED_USER_ACTION 	= "User modifications are not supported. Use appropriate management interface instead";

	private ELOFtpIXConfig								m_ixConfig			= null;
	private ELOIXWrapper		 						m_ixWrapper		    = null;
	private final Object 								m_syncObject		= new Object();
	
	public ELOFtpRepositoryUserManagerImpl(ELOFtpIXConfig config) throws Exception {
		init(config);
	}
	
	/**
	 * A failed connection check is only logged, so construction still succeeds and keeps the
	 * wrapper; authenticate checks the connection again on every call.
	 */
	private void init(ELOFtpIXConfig config) throws Exception {
		ELOIXWrapper wrapper = new ELOIXWrapper(config);		
		try {
			wrapper.checkConnection();
		}
		catch(Exception ex) {
			if (m_logger.isWarnEnabled()) {
				m_logger.warn("Could not establish connection with repository.");
				m_logger.warn("FTP Server not able to handle any requests");
				m_logger.warn("Exception details: " + ex.toString());
			}
		}
		m_ixConfig		= config;
		m_ixWrapper		= wrapper;
	}
	
	@Override
	public User authenticate(Authentication authentication) throws AuthenticationFailedException {
		
		ELOUser		  eloUser			= null;
		User		  ret				= null;		
		
		try {
			m_ixWrapper.checkConnection();
			String username 			= "";
			String password 			= "";
			// Other authentication types leave both values empty, so the lookup below runs for an
			// empty user name.
			if (authentication instanceof UsernamePasswordAuthentication) {
				username = ((UsernamePasswordAuthentication)authentication).getUsername();
				password = ((UsernamePasswordAuthentication)authentication).getPassword();
			}
			// A null result means an unknown user name; the password has not been used yet at this
			// point.
			eloUser =  m_ixWrapper.getUserInfo(username);
			if (eloUser == null) {
				throw new AuthenticationFailedException("Wrong user name or password");
			}
			
			// Logon groups form a semicolon list such as "Sales;Support". The user must belong to
			// at least one group that resolves, and names that resolve to a negative id are
			// skipped with a warning, so if none resolve everyone is refused.
			if (m_ixConfig.getLogonGroups() != null && m_ixConfig.getLogonGroups().length() > 0) {
				/* logon groups have been defined and we need to check the user's group membership... */
				String[] groupNames = m_ixConfig.getLogonGroups().split(";");
				boolean isMemberOfGroup = false;
				for (int iGroup = 0; iGroup < groupNames.length; iGroup++) {
					int groupId = m_ixWrapper.lookupUserName(groupNames[iGroup]);
					if (groupId >= 0) {
						/* Valid group membership id found... */
						for (int userGroupId: eloUser.getGroupList()) {
							if (userGroupId == groupId) {
								m_logger.info("User is member of logon group " + groupNames[iGroup]);
								isMemberOfGroup = true;
								// Leaves only the loop over the user's groups; the remaining group
								// names are still looked up.
								break;
							}
						}
					}
					else {
						m_logger.warn("Invalid logon group " + groupNames[iGroup] + ". Group is being ignored ...");
					}
				}
				if (isMemberOfGroup == false) {
					throw new AuthenticationFailedException("User not authorized due to missing membership within a logon group");
				}
			}
			
			
			/* User has been found.. Now, let's check for password... */
			String appID = "FTP4ELO " + eloUser.getUserName();
			ELOFtpIXConfig ixUserConfig = new ELOFtpIXConfig();
			ELOFtpUser	   eloFtpUser = new ELOFtpUser(eloUser);
			
			// The per-user connection reuses the service's repository URL and root folder id with
			// the user name as stored in the repository. Logging in with this config is the only
			// place the password is used.
			ixUserConfig.setUserName(eloUser.getUserName());
			ixUserConfig.setRepositoryUrl(m_ixConfig.getRepositoryUrl());
			ixUserConfig.setPassword(password);
			ixUserConfig.setApplicationID(appID);
			ixUserConfig.setRootFolderID(m_ixConfig.getRootFolderID());
			eloFtpUser.login(ixUserConfig);
			
			ret = eloFtpUser;
		}
		catch (Exception ex) {
			// Every exception, including the AuthenticationFailedExceptions thrown above, leaves
			// wrapped in a new AuthenticationFailedException.
			throw new AuthenticationFailedException(ex);
		}
		return ret;
	}
	
	@Override
	public void delete(String username) throws FtpException {
		throw new UnsupportedOperationException(UNSUPPORTED_USER_ACTION);		
	}
	
	@Override
	public boolean doesExist(String username) throws FtpException {
		boolean ret = false;
		// Lookups here are serialized on m_syncObject; authenticate and getUserByName use the same
		// wrapper without this lock.
		synchronized (this.m_syncObject) { 
			int userId =  m_ixWrapper.lookupUserName(username);
			// -1 marks an unknown name; any other id counts as existing.
			if (userId != -1) {
				ret = true;
			}
		}
		return ret;
	}


	/**
	 * Checks whether the repository connection is alive.
	 * @return true if the repository answered, false otherwise
	 */
	public boolean isOnline() {
		boolean ret = false;
		if (m_ixWrapper != null) {
			try {
				// Any exception from the alive call, not only a remote one, reports the repository
				// as offline.
				m_ixWrapper.getIx().ix().alive();
				ret = true;
			}
			catch(Exception rex) {
				rex.hashCode();
			}
		}
		return ret;
	}


	@Override
	public String getAdminName() throws FtpException {
		return ADMIN_USER_NAME;
	}

	
	@Override
	public String[] getAllUserNames() throws FtpException {
		// Only the administrator name is listed, not the repository users.
		return new String[]{ADMIN_USER_NAME};
	}

	
	@Override
	public User getUserByName(String username) throws FtpException {
		ELOUser eloUser =  m_ixWrapper.getUserInfo(username);
		User ret = null;
		// The returned user is not logged in, so its IX wrapper stays null until login is called.
		if (eloUser != null)
			ret = new ELOFtpUser(eloUser);
		return ret;
	}
	
	
	@Override
	public boolean isAdmin(String username) throws FtpException {
		boolean ret = false;
		// Case-insensitive, so "administrator" also counts as the admin name.
		if (ADMIN_USER_NAME.compareToIgnoreCase(username) == 0) {
			ret = true;
		}
		return ret;
	}

	public ELOIXWrapper getIxWrapper () {
		return this.m_ixWrapper;
	}
	
	@Override
	public void save(User user) throws FtpException {
		throw new UnsupportedOperationException(UNSUPPORTED_USER_ACTION);		
	}

	@Override
	public void stop() {
		try {
			// Logout errors are ignored so shutdown continues.
			m_ixWrapper.logout();
		}
		catch(Exception ex) {
			
		}
	}

}
