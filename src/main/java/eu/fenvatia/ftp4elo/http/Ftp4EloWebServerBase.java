package eu.fenvatia.ftp4elo.http;

import eu.fenvatia.datagateway.DataGateway;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.servlet.ConfigFileServlet;
import eu.fenvatia.ftp4elo.servlet.Ftp4EloServlet;
import eu.fenvatia.ftp4elo.servlet.RemoteControlServlet;
import eu.fenvatia.ftp4elo.servlet.StatusMonitorServlet;
import eu.fenvatia.ftp4elo.servlet.XMLImportServlet;
import eu.fenvatia.servlet.filetransfer.FileTransferServlet;

import jakarta.servlet.Servlet;

import java.util.ArrayList;

/**
 * Contains common code for all web-server implementations.
 */
public abstract class Ftp4EloWebServerBase implements IJavaWebServer {
    /** Default security roles. */
    protected String[] adminRoles = new String[] {"admin", "manager", "remoteControl"};
    protected String[] configRoles = new String[] {"admin", "manager", "configReader"};
    protected String[] dataRoles = new String[] {"dataReader", "dataWriter", "admin"};
    protected String[] eloSoapUserRole = new String[] {"eloSoapUser"};
    protected String[] xmlImporterRole = new String[] {"xmlImporter"};
    protected String[] rfcCallerRole = new String[] {"rfcCaller"};
    /** The http server settings */
    protected HttpServerSettings settings;
    /** The ftp configuration */
    protected ELOFtpConfig config = null;
    /** A reference of the ftp daemon. */
    protected ELOFtpDaemonImpl ftpDaemon;

    /** Registers a servlet to the web server without special roles. */
    public void addServlet(String servletPath, Servlet servlet,
                           String servletName) {
        // Passes null roles; what null means is decided by the concrete addServlet implementation.
        addServlet(servletPath, servlet, servletName, null);
    }

    /** Registers a servlet to the web server. */
    public abstract void addServlet(String servletPath, Servlet servlet, String servletName,
                                    String requiredRoles[]);

    /** Returns the server root directory, falling back to the temp directory from the environment. */
    public String getBaseDir() {
        // A null or empty server root falls back to the "tmp" environment variable, then "temp";
        // if neither is set, to the JVM's temp folder.
        String ret = settings.getServerRoot();

        if (ret == null || ret.length() == 0) {
            String tmpDir = System.getenv("tmp");

            if (tmpDir == null || tmpDir.length() == 0) {
                tmpDir = System.getenv("temp");
            }

            ret = tmpDir != null ? tmpDir : System.getProperty("java.io.tmpdir");
        }

        return ret;
    }

    /** Returns the roles passed to addServlet-method. */
    public String[] getAllRoles() {
        // Collects distinct roles in first-seen order. The defaults give admin, manager,
        // remoteControl, configReader, dataReader, dataWriter, eloSoapUser, xmlImporter,
        // rfcCaller, and "admin" appears only once.
        ArrayList<String> ret = new ArrayList<String>();

        for (String[] roleList :
                new String[][] {adminRoles, configRoles, dataRoles, eloSoapUserRole,
                                xmlImporterRole, rfcCallerRole}) {
            for (String r : roleList) {
                if (!ret.contains(r)) {
                    ret.add(r);
                }
            }
        }

        return ret.toArray(new String[0]);
    }

    /** Registers the servlets of the web server. */
    protected void initServlets() {
        // Registered without required roles.
        addServlet("/start", new Ftp4EloServlet(), null);

        // Submit an XML import job
        addServlet("/xmlimport", new XMLImportServlet(config, ftpDaemon), null, xmlImporterRole);

        // Return a zip file containing the configuration
        addServlet("/config.zip", new ConfigFileServlet(config), null, configRoles);

        // Return user repositories and import job information
        addServlet("/status/*", new StatusMonitorServlet(config), null, adminRoles);

        // Control ftp4elo resources
        addServlet("/remotecontrol/*", new RemoteControlServlet(config), null, adminRoles);

        // The data gateway works on the configuration directory.
        DataGateway dataGatewayServlet = new DataGateway(config.getConfDir().toString());
        addServlet("/sdg/sdg", dataGatewayServlet, null, dataRoles);

        if (config != null) {
            for (ImportDir idir : config.importdirs()) {
                String servName = "fileTransfer" + idir.getAlias();
                String urlPath = "/transfer/" + idir.getAlias();

                String httpUserName = config.getHttpServerSettings().getUserName();
                String httpUserPass = config.getHttpServerSettings().getPassword();

                // The servlet receives the import path and its URL prefix without the trailing
                // wildcard.
                addServlet("/transfer/" + idir.getAlias() + "/*", new FileTransferServlet(idir.getPath(), "/transfer/" + idir.getAlias()), servName, dataRoles);
            }
        }
    }


}
