package eu.fenvatia.ftp4elo;

import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;

/**
 * A Proxy class over UsernamePasswordAuthentication that makes it possible to 
 * replace the username
 *
 */
public class ELOFtpUserPassAuthProxy extends UsernamePasswordAuthentication {

	private String overrideUser = null;
	
	public ELOFtpUserPassAuthProxy(String username, String password) {
		super(username, password);
	}
	
	/**
	 * Create a proxy authentication object with overridden username
	 * @param innerData the original authentication data
	 * @param overrideUser the username to report instead, if not empty
	 */
	public ELOFtpUserPassAuthProxy(UsernamePasswordAuthentication innerData, String overrideUser) {
		// The superclass still stores the original name. Only getUsername hides it behind the
		// override.
		super(innerData.getUsername(), innerData.getPassword(), innerData.getUserMetadata());
		this.overrideUser = overrideUser;
	}

	@Override
	public String getUsername() {
		// A null or empty override falls back to the original name.
		if (overrideUser != null && !overrideUser.isEmpty())
			return overrideUser;
		else
			return super.getUsername();
	}
}
