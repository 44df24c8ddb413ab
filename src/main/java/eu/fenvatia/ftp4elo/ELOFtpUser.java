/*
 * FTP user that wraps a repository user. The user manager creates it and calls login, which builds
 * and logs in a per-user IX wrapper; later file operations fetch that wrapper through
 * getIxWrapper, and it is null before login. Authorization grants concurrent logins and writes,
 * the home directory comes from the current FTP config, and no password is kept.
 */
package eu.fenvatia.ftp4elo;

import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.ELOUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.AuthorizationRequest;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginRequest;
import org.apache.ftpserver.usermanager.impl.WriteRequest;

public class ELOFtpUser implements User  {
	
	private HashMap 		m_fileLookupTable	= null;
	private ELOIXWrapper  	m_ixWrapper 		= null;
	private ELOUser			m_innerUser			= null;
	
	public ELOFtpUser(ELOUser innerUser) {
		m_fileLookupTable = new HashMap();
		m_innerUser = innerUser;
	}
	
	ELOIXWrapper getIxWrapper() {
		return m_ixWrapper;
	}
	
	public HashMap getFileLookupTable() {
		return m_fileLookupTable;
	}
	
	public boolean isAdmin() {
		return true;
	}
	
	public void login(ELOIXConfig ixConfig) throws Exception {
		ELOIXWrapper ixWrapper = new ELOIXWrapper(ixConfig);
		ixWrapper.login();
		// Assigned only after login succeeds, so a failing login leaves any earlier wrapper in
		// place.
		m_ixWrapper = ixWrapper;
	}
	
	public void logout() throws Exception {
		// Requires a prior login, since m_ixWrapper is null until then.
		m_ixWrapper.logout();
	}
	
	public AuthorizationRequest authorize(AuthorizationRequest request) {
		AuthorizationRequest ret = null;
		if (request instanceof ConcurrentLoginRequest) {
			ConcurrentLoginRequest concRequest = (ConcurrentLoginRequest)request;
			// Concurrent logins get fixed limits of 5 and 5 whatever the request holds; writes are
			// granted because isAdmin is always true, and any other request type gets null.
			ret = new ConcurrentLoginRequest(5, 5);			
		}			
		else if (request instanceof WriteRequest) {
			WriteRequest wr = (WriteRequest) request;
			if (isAdmin()) {
				ret = new WriteRequest(wr.getFile());
			}
		}
		return ret; 
	}
	
	public List<Authority> getAuthorities() {
		return new ArrayList<Authority>();
	}
	
	public List<Authority> getAuthorities(Class<? extends Authority> clazz) {
		return new ArrayList<Authority>();
	}

	public boolean getEnabled() {
		return true;
	}

	@Override
	public String getHomeDirectory() {
		String ret = ELOFtpConfig.getCurrentConfig().getHomeDir();
		// Only the exact lowercase value "postbox" maps to a per-user folder, so user "meyer" gets
		// "/postbox/meyer"; any other setting is returned as it is.
		if (ELOFtpConfig.getCurrentConfig().getHomeDir().compareTo("postbox") == 0) {
			ret = "/postbox/" + m_innerUser.getUserName();
		}
		return ret;
	}

	
	public int getMaxIdleTime() {
		return ELOFtpGlobals.MAX_IDLE_TIME;
	}

	
	@Override
	public String getName() {
		return this.m_innerUser.getUserName();
	}
	
	public String getPassword() {
		// Authentication passes the password straight to the repository login, so none is stored
		// here.
		return null;
	}
	
}
