/*
 * Runs an embedded Tomcat for the daemon's web interface. serve builds the connectors from the
 * HTTP settings, sets up authentication backed by the credential store when one exists, registers
 * the base class's servlets and starts the server. The tomcat and mainContext fields are shared
 * with addServlet, which needs both, so it works only after serve has stored them and before stop
 * clears tomcat. start just calls serve, and startup errors are logged rather than thrown.
 */
package eu.fenvatia.ftp4elo.http;

import eu.fenvatia.ftp4elo.ELOFtpConfigStore;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.security.APITokenAuthenticator;
import eu.fenvatia.ftp4elo.security.CombinedAuthenticator;
import eu.fenvatia.ftp4elo.security.CredentialStore;
import eu.fenvatia.ftp4elo.security.CredentialStoreRealm;
import eu.fenvatia.ftp4elo.security.NoAuthAuthenticator;
import eu.fenvatia.ftp4elo.security.UserCredential;

import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ErrorReportValve;
import org.apache.http.util.TextUtils;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ftp4EloTomcatServer extends Ftp4EloWebServerBase {

	private Tomcat tomcat;
	protected Logger log = LoggerFactory.getLogger(Ftp4EloTomcatServer.class);
	private ELOFtpConfigStore configStore;
	private Context mainContext;
	/**
	 * Stays null when there is no credential store; serve uses this to choose between the
	 * authenticated setup and the open one.
	 */
	private CredentialStoreRealm realm = null;
	
	/**
	 * Settings, config and daemon fill base-class fields that getBaseDir and initServlets read.
	 */
	public Ftp4EloTomcatServer(ELOFtpConfigStore configStore, ELOFtpDaemonImpl ftpDaemon) {
		this.configStore = configStore;
		this.config = configStore.getConfig();
		this.ftpDaemon = ftpDaemon;
		this.settings = configStore.getConfig().getHttpServerSettings();
	}
	
	public static void main(String[] args) {
		Tomcat tc = new Tomcat();
		tc.setBaseDir("c:\\temp");
		tc = null;
	}

	@Override
	public void serve() {

		try {

			if(log.isInfoEnabled())
				log.info("Starting tomcat web server ...");
			
			Tomcat tc = new Tomcat();
			tc.setBaseDir(getBaseDir());
						
			if(log.isInfoEnabled())
				log.info("Starting tomcat in base dir " + getBaseDir());
						
			// Index 0 is plain HTTP, 1 is SSL and 2 is the proxy port; the loop below walks both
			// arrays in step.
			Boolean[] connectorsEnabled = { settings.getHttpConnectorEnabled(), settings.getSslConnectorEnabled(), settings.getProxyPortEnabled() };
			Integer[] ports = { settings.getPort(), settings.getSslPort(), settings.getProxyPort() };
					
			// The other default ports are derived from ports[0], so it must be set first; with no
			// port offset, SSL then defaults to 8043 and proxy to 8049.
			if(ports[0]==null || ports[0]==0)
				ports[0] = 8040;
			
			// Counts the connectors actually configured; the first of them takes Tomcat's default
			// connector.
			int connectorIndex = 0;
			boolean sslPortInstalled = false;
			
			if(log.isInfoEnabled())
				log.info("Before installing connectors ...");
			
			for(int i=0; i<connectorsEnabled.length; i++) {
				
				Connector conn = null;
				boolean isHttpPort = (i == 0);
				boolean isSSLPort = (i == 1);
				boolean isProxyPort = (i == 2);
				
				boolean isSSLConfigOk = false;
				boolean isProxyConfigOk = false;
				
				if((connectorsEnabled[i] != null) && (connectorsEnabled[i])) {
					
					if(ports[i] == null) {
						
						if(i == 0)
							ports[0] = 8040;
						else if(i == 1)
							ports[i] = ports[0] + 3;
						else if(i == 2)
							ports[i] = ports[0] + 9;
						else
							continue;
					}
					
					// The daemon's port offset is added to each enabled connector's port, e.g.
					// 8040 with offset 100 listens on 8140.
					if(ftpDaemon.getPortOffset() != null) {
						ports[i] += ftpDaemon.getPortOffset();
					}
					
					if(log.isInfoEnabled())
						log.info("Installing HTTP server on ports " + ports[0] + ", " + ports[1] + ", " + ports[2]);
					
					if(isSSLPort && !isSSLConfigOk) {
						//Not implemented yet
						continue;
					}
					
					if(isProxyPort && !isProxyConfigOk) {
						//Not implemented yet
						continue;
					}
										
					// Tomcat's getConnector creates and registers its default connector on first
					// use, so only the first configured connector takes it; later ones are created
					// and added to the service explicitly.
					if(connectorIndex == 0) { 
						conn = tc.getConnector();
					}
					else {
						conn = new Connector();						
						tc.getService().addConnector(conn);
					}
					
					// Every connector gets the same limits: 1000 request parameters, 1000 threads,
					// a 20 second connection timeout and 64 KB headers.
					conn.setPort(ports[i]);
					conn.setMaxParameterCount(1000);
					conn.setProperty("maxThreads", "1000");
					conn.setProperty("protocol", "HTTP/1.1");
					conn.setProperty("connectionTimeout", "20000");
					conn.setProperty("maxHttpHeaderSize", "65536");
										
					if(i == 0) {
						if(log.isInfoEnabled())
							log.info("Enabling HTTP Connector on port " + ports[i]);
						
						// Compression is enabled only on the plain HTTP connector.
						conn.setProperty("compression", "on");
						conn.setProperty("compressionSize", "2048"); //Compress content > 2K
					}
					
					if(isSSLPort) {
						conn.setSecure(true);
						sslPortInstalled = true;
					}
					
					if(isProxyPort) {						
						conn.setEnableLookups(false); //Do not resolve hosts against this port
						conn.setProxyPort(ports[1]);
						//Note: name is used for redirects
						conn.setProxyName(settings.getProxyName());
					}
					
					if(i > 0) {
						conn.setScheme("https");
					}
					
					connectorIndex++;
				}
				else {
					if(log.isInfoEnabled())
						log.info("Tomcat connector #" + i + " is disabled.");
				}
			}
			
			if(log.isInfoEnabled())
				log.info("Installed " + connectorIndex + " connectors");
								
			tc.getEngine().setName("Catalina");
			tc.getEngine().setDefaultHost("localhost");

			File catHome = tc.getHost().getCatalinaHome();
			File catBase = tc.getHost().getCatalinaBase();

			if(log.isInfoEnabled())
			{
				log.info("Catalina-Home: " + catHome.toString());
				log.info("Catalina-Base: " + catBase.toString());
			}
			
			// A new credential store is created only when an admin user name is configured; with
			// neither a store nor a name, no realm is installed and authentication stays off.
			if(configStore.getCredentials() == null) {
				if(!TextUtils.isEmpty(settings.getUserName())) {
					
					if(log.isInfoEnabled())
						log.info("Creating new empty credential store for admin user ...");
					
					configStore.setCredentials(new CredentialStore());
				}
			}
			else {
				
				if(log.isInfoEnabled()) {
					log.info("Using existing credential store [Total numbers]");
				
					log.info("User-Credentials: " + configStore.getCredentials().getUserCredentials().size());
					log.info("API-Keys: " + configStore.getCredentials().getApiKeys().size());
					log.info("Trusted-Hosts: " + configStore.getCredentials().getTrustedHosts().size());
				}
			}

			if(configStore.getCredentials() != null) {
			
				// The admin user from the HTTP settings is registered with the admin roles only if
				// the store has no user of that name; an existing entry keeps its own password and
				// roles.
				if(!TextUtils.isEmpty(settings.getUserName())) {
					
					//Check if the user-credential exists. If not, create it!
					UserCredential userCred = configStore.getCredentials().getUserCredentials().getByName(settings.getUserName());
					if(userCred == null) {
					
						if(log.isInfoEnabled())
							log.info("Registering admin user from HTTP settings " + settings.getUserName());
						configStore.getCredentials().registerCredential(settings.getUserName(), settings.getPassword(), Arrays.asList(adminRoles));
					}
					else {
						log.info("Digest: " + (userCred.hasDigest() ? "present" : "missing"));
					}
				}
				
				// The realm checks users against the credential store and is set on the engine, so
				// the contexts below inherit it.
				realm = new CredentialStoreRealm(configStore.getCredentials());
				
				tc.getEngine().setRealm(realm);

			}

			// The root context ("") uses Catalina home as its document base; addServlet later maps
			// every servlet into this context.
			String docBase = catHome.getAbsolutePath();
			mainContext = tc.addContext("", docBase);
			
			if(realm != null) {
			
				if(log.isInfoEnabled())
					log.info("Installing credential realm in Tomcat ...");
			
				// Every role that any servlet may require is declared, so that the security
				// constraints added in addServlet can refer to it.
				for (String role : getAllRoles()) {
					
					if(log.isInfoEnabled())
						log.info("Installing role " + role);
					
					mainContext.addSecurityRole(role);
				}
					
				mainContext.setLoginConfig(TomcatTools.createCombinedLoginConfig());
				
				// The combined valve gets three authenticators in this order: no-auth, API tokens
				// checked against the credential store, then HTTP Basic against the realm.
				mainContext.getPipeline().addValve(new CombinedAuthenticator(new AuthenticatorBase[] {
							new NoAuthAuthenticator(),
							new APITokenAuthenticator( configStore.getCredentials() ),
							new BasicAuthenticator()
						}));
			}
			else {
				
				if(log.isWarnEnabled()) {
					log.warn("Authentication disabled. No credential store configured. Setting up authenticationless server");
					log.warn("Create a credential store through ConfigTool, or specify an administrative user");
					log.warn("HTTP will show 403 forbidden for most servlets");
				}
			}
						
			// This must be set before initServlets, because addServlet throws when tomcat is null
			// and also uses the mainContext assigned above.
			this.tomcat = tc;
			
			super.initServlets();

			// Unless development mode is explicitly on, error pages leave out report details and
			// server information.
			if((settings.getDevelopmentMode() == null) || (!settings.getDevelopmentMode())) {
			
				if(log.isInfoEnabled())
					log.info("Setting up hardened configuration");
			
				Host host = tc.getHost();
				ErrorReportValve valve = new ErrorReportValve();
				valve.setShowReport(false);
				valve.setShowServerInfo(false);
				host.getPipeline().addValve(valve);
			}
			else {
				if(log.isWarnEnabled())
					log.warn("Development mode is on. Turn off for production (will deliver version information to callers)");
			}
			
			// The server starts only after all servlets and constraints are in place.
			tc.start();
						
			if(log.isInfoEnabled())
				log.info("Tomcat engine started");
			
			
		} catch (LifecycleException | NoSuchAlgorithmException ex) {
			// Failures are only logged and serve returns normally, so a caller cannot tell from
			// the call whether the server started.
			if (log.isErrorEnabled())
				log.error("Error starting embedded tomcat web server: ", ex);
		} 
		catch(Exception ex) {
			if (log.isErrorEnabled())
				log.error("General exception starting embedded tomcat web server: ", ex);
		}
		catch(java.lang.Error e) {
			if (log.isErrorEnabled())
				log.error("General error starting embedded tomcat web server: ", e);
		}
		
	}

	@Override
	public void start() {
		serve();
	}

	@Override
	public void stop() {

		if(tomcat!=null) {
			try {
				tomcat.stop();
				// Tomcat binds its port at init; only destroy frees it
				tomcat.destroy();
				// Clearing the field makes any later addServlet call throw until serve runs again.
				tomcat = null;
			} catch (LifecycleException ex) {
				if (log.isErrorEnabled())
					log.error("Error stopping embedded tomcat web server: ", ex);
			}
		}
	}
	
	@Override
	public void addServlet(String path, Servlet servlet, String servName, String[] requiredRoles) {
	
		if(tomcat == null)
			throw new NullPointerException("Tomcat instance not yet saved in class or already disposed");
			
		try {
			// A missing name is taken from the servlet itself and, failing that, from its class
			// name; any exception while asking the servlet is ignored. initServlets passes null
			// names for most servlets, so their names come from here.
			if(servName == null) {
				if(servlet instanceof HttpServlet) {
					try {
						servName = ((HttpServlet)servlet).getServletName();
					}
					catch(Exception e) {}				
				}
			}
			
			if(servName == null || servName.length()==0) {
				servName = servlet.getClass().getName();
			}
			
			// Adds the servlet to the root context created in serve, under the resolved name that
			// the mapping below refers to.
			tomcat.addServlet("", servName, servlet);
			
			
			if(requiredRoles != null && requiredRoles.length > 0) {
				
				if(log.isInfoEnabled())
					log.info("Installing security constraint for " + path + "(Roles: " + String.join(", ", requiredRoles) + ")");
				
				String secCollName = "sec_coll_" + servName;
				SecurityConstraint constraint = TomcatTools.createSecurityConstraint(path, requiredRoles, "Authentication for " + servName, secCollName);
				mainContext.addConstraint(constraint);				
			}
			
			mainContext.addServletMappingDecoded(path, servName);
			
			if(log.isInfoEnabled())
				log.info("Installed servlet " + servlet + " / " + servName + " on path " + path);
		}	
		catch (Exception ex) {
			// Errors are logged with their message only and are not rethrown, so initServlets goes
			// on with the next servlet.
			if(log.isErrorEnabled())
				log.error("Error installing servlet " + servName + ": " + ex.getMessage());
		}
	}
	
}
