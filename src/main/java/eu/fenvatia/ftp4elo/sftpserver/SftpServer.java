/*
 * Runs an SSH server on the configured port that offers SFTP and SCP with password login only. The
 * constructor builds and starts the server, so a new instance is already listening, and close
 * stops it. Each login is checked against the settings by verifyUser, which yields the user's home
 * directory. That path is registered on the shared virtual file system factory, so the session is
 * rooted there.
 */
package eu.fenvatia.ftp4elo.sftpserver;

import de.elo.security.Utils;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.sftp.SftpServerSettings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.io.nio2.Nio2ServiceFactoryFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.UserAuthFactory;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.subsystem.SubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SftpServer implements AutoCloseable {

	private SftpServerSettings settings;
	private SshServer sshd;
	
	
	public SftpServer(SftpServerSettings settings) throws IOException {
		if (settings == null)
			throw new NullPointerException("SFTP server settings are null");
		
		this.settings = settings;
		
		// connection/verify stuff
		List<UserAuthFactory> userAuthFactories = new ArrayList<>();
		// Password authentication is the only user auth method registered, so key-based logins are
		// not offered.
		UserAuthFactory uf = new UserAuthPasswordFactory();
		userAuthFactories.add( uf );
		List<SubsystemFactory> subsystemFactories = new ArrayList<>();
		subsystemFactories.add( new SftpSubsystemFactory() );

		
		// our sshd
		this.sshd = SshServer.setUpDefaultServer();
		this.sshd.setPort( settings.getPort() );
		
		// The host key is made on the first start and kept beside server.xml, so clients see the
		// same key after a restart.
		this.sshd.setKeyPairProvider( new SimpleGeneratorHostKeyProvider( ELOFtpConfig.getCurrentConfig().getConfDir().toPath().resolve( "hostkey.ser" ) ) );
		this.sshd.setUserAuthFactories( userAuthFactories );
		this.sshd.setCommandFactory( new ScpCommandFactory() );
		this.sshd.setSubsystemFactories( subsystemFactories );
		final VirtualFileSystemFactory fact = new VirtualFileSystemFactory();
		this.sshd.setFileSystemFactory(fact);
		this.sshd.setPasswordAuthenticator(new PasswordAuthenticator() {
			
			@Override
			public boolean authenticate(String username, String password, ServerSession session) {
				Path p = verifyUser(username, password);
				if (p != null) {
					// The home directory is mapped for this username before success is reported,
					// so the session's file system opens in the directory that verifyUser
					// returned.
					fact.setUserHomeDir(username, p);
					return true;
				}
				return false;
			}
		});
		
		this.sshd.setIoServiceFactoryFactory(new Nio2ServiceFactoryFactory());
		
		this.sshd.start();

	}
	
	
	private Path verifyUser(String userName, String password) {
		Path ret = null;
		
		String pwd = null;
		// Both maps are looked up by the lowercased name, and a per-directory password, when
		// present, replaces the master password.
		String uname = userName.toLowerCase();
		
		
		if (settings.hasMasterPassword()) 
			pwd = settings.getMasterPassword();
		if (settings.getDirPasswords().containsKey(uname))
			pwd = settings.getDirPasswords().get(uname);
		
		if (pwd != null) {
			if (Utils.isEncrypted1(pwd)) {
				try {
					pwd = Utils.decryptPassword1(pwd);
				}
				catch (Exception e) {
					// nop
				}
			}
			
			if (password.equals(pwd))
			{
				// A matching password alone is not enough: without a home directory entry for the
				// user the result stays null and login fails.
				if (settings.getHomeDirs().containsKey(uname))
					ret = settings.getHomeDirs().get(uname);
			}
		}
		
		return ret;
	}
	
	
	/**
	 * @see java.lang.AutoCloseable#close()
	 */
	@Override
	public void close() {
		try {
			if (this.sshd != null)
				this.sshd.stop();
			// Clearing the field makes a second close a no-op.
			this.sshd = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	
}
