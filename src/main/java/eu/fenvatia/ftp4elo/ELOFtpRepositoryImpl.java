/*
 * Holds the connection objects for one repository. The constructor builds a user manager, which
 * creates and checks the shared IX wrapper, then reuses that wrapper and hands this instance to a
 * config uploader.
 */
package eu.fenvatia.ftp4elo;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;

public class ELOFtpRepositoryImpl implements ELOFtpRepository {
	
	private ELOFtpIXConfig									ixConfig	  		= null;
	private ELOFtpRepositoryUserManager     				userManager   		= null;
	private ELOIXWrapper         		    				ixWrapper   		= null;
	private ELOFtpConfigUploader	     					configUploader		= null;
	private ELOFtpConfig									ftpConfig;

	
	/**
	 * The wrapper is taken from the user manager before the uploader receives this instance.
	 */
	public ELOFtpRepositoryImpl(ELOFtpIXConfig ixConfig, ELOFtpConfig ftpConfig) throws Exception {
		ELOFtpRepositoryUserManagerImpl userManagerImpl = new ELOFtpRepositoryUserManagerImpl(ixConfig);
		this.ftpConfig = ftpConfig;
		this.ixConfig = ixConfig;
		this.userManager = userManagerImpl;
		this.ixWrapper = userManagerImpl.getIxWrapper();
		this.configUploader = new ELOFtpConfigUploader(this);
	}
	
	public ELOFtpIXConfig getConfig() {
		return this.ixConfig;
	}
	
	public ELOFtpConfig getFtpConfig() {
		return this.ftpConfig;
	}
	
	public ELOIXWrapper getIxWrapper() { 
		return ixWrapper; 
	}
	
	@Override
	public ELOFtpRepositoryUserManager getUserManager() {
		return this.userManager;
	}
	
	/**
	 * Fields are nulled after release, so a second call does nothing.
	 */
	public void destroy() {
		if (this.userManager != null) {
			userManager.stop();
			this.userManager = null;
		}
		if (this.configUploader != null) {
			this.configUploader.close();
			this.configUploader = null;
		}
	}
}
