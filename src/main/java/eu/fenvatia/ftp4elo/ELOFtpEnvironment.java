package eu.fenvatia.ftp4elo;

import java.io.File;

/**
 * ELOFtpEnvironment is a singleton which stores information about the
 * directories of the FTP4ELO installation. <br/>
 * It analyzes the System properties catalina.home, catalina.log, catalina.config
 */
public class ELOFtpEnvironment {

	private File confDir = null;
	private File logDir = null;
	private File homeDir = null;

	private static ELOFtpEnvironment singleton = null;

	/**
	 * Constructor
	 * @throws Exception
	 */
	public ELOFtpEnvironment()
			throws Exception {

		String shomeDir = System.getProperty( "catalina.home", "" );
		String slogDir = System.getProperty( "catalina.log", "" );
		String sconfDir = System.getProperty( "catalina.config", "server.xml" );
		// catalina.home is required. If it is missing or empty, construction fails.
		if ( (shomeDir != null) && (shomeDir.compareToIgnoreCase( "" ) != 0) ) {

			// Quotes become spaces and are trimmed, so a quoted home path is used unquoted.
			shomeDir = shomeDir.replace( '"', ' ' ).trim();
			homeDir = new File( shomeDir );
			// The config dir is always home/res/conf. The log dir is catalina.log if set, else
			// home/res/log.
			confDir = new File( homeDir, "res/conf" );
			if ( (slogDir != null) && (slogDir.length() > 0) )
				logDir = new File( slogDir );
			else
				logDir = new File( shomeDir, "res/log" );
		}
		else
			throw new Exception(
					"No home directory specified. Specify catalina.home" );
	}

	/**
	  * Return directory with configuration files
	 * @return Directory
	 */
	public File getConfDir() {

		return confDir;
	}

	/**
	 * Return directory with logfiles
	 * @return Directory
	 */
	public File getLogDir() {

		return logDir;
	}

	/**
	 * Top level Tomcat directory
	 * @return Directory
	 */
	public File getHomeDir() {

		return homeDir;
	}

	/**
	 * Singleton
	 * @return Instance of ELOFtpEnvironment
	 * @throws Exception
	 */
	public static ELOFtpEnvironment getSingleton()
			throws Exception {

		// Created on first call. A failing constructor leaves singleton null, so the next call
		// tries again.
		if ( singleton == null )
			singleton = new ELOFtpEnvironment();
		return singleton;
	}
}
