/*
 * Runs a file-transfer daemon in front of document repositories. The constructor reads the
 * catalina.* system properties, configures Logback and loads the configuration. start() then opens
 * the control socket, LPR ports, HTTP server, monitoring and task runner, while a background
 * thread does the repository-dependent startup. That thread calls startInBackground() until it
 * succeeds: it checks licenses against the licensee name read from the first enabled repository,
 * builds repository objects, starts the FTP and SFTP servers, and installs import-job loggers and
 * threads. A failed attempt is retried, so these steps skip work an earlier attempt already
 * finished; stop() interrupts the startup thread and shuts the parts down in a fixed order.
 */
package eu.fenvatia.ftp4elo;

import eu.fenvatia.elo.easyapi.ELOGlobal;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.activeimport.FileUtils;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirThreadImpl;
import eu.fenvatia.ftp4elo.environment.SysEnvironment;
import eu.fenvatia.ftp4elo.http.Ftp4EloTomcatServer;
import eu.fenvatia.ftp4elo.http.IJavaWebServer;
import eu.fenvatia.ftp4elo.log.AppenderType;
import eu.fenvatia.ftp4elo.log.ImportDirCounterAppender;
import eu.fenvatia.ftp4elo.log.LogbackHelper;
import eu.fenvatia.ftp4elo.lpr.LPRPortSettings;
import eu.fenvatia.ftp4elo.lpr.LPRServerSocket;
import eu.fenvatia.ftp4elo.sftpserver.SftpServer;
import eu.fenvatia.ftp4elo.tasks.TaskRunner;
import eu.fenvatia.license.LicenseCertificate;
import eu.fenvatia.license.LicenseCertificateContainer;
import eu.fenvatia.license.LicenseOption;
import eu.fenvatia.license.Product;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds every running part of the daemon in instance fields so that stop() can reach them; the
 * last instance built is also published through the static singleton and
 * ELOFtpGlobals.DaemonInstance.
 */
public class ELOFtpDaemonImpl implements ELOFtpDaemon
{
    protected Logger m_logger = LoggerFactory.getLogger(ELOFtpDaemonImpl.class);    

    private ELOFtpConfigStore configStore = null;
    /**
     * Set to the instance at the very end of a successful constructor, so it keeps its earlier
     * value if the constructor throws; stopAsync() stops whatever instance it holds.
     */
    private static ELOFtpDaemonImpl singleton = null;
    private File confDir = null;    
    private ELOFtpControlSocket controlSocket;
    private ELOFtpConfig ftpConfig;
    private FtpServer ftpServer;
    private IJavaWebServer httpServer;
    private File homeDir;
    private ELOFtpMonitoring monitoring;
    /**
     * Repository objects keyed by lower-cased alias. startInBackground() fills the map only while
     * it is still empty, and stop() destroys each entry.
     */
    private HashMap <String, ELOFtpRepository> repositories;
    private ArrayList<LPRServerSocket> lprSocketList;
    private ELOFtpUserManager userManager;
    /**
     * Holds only import jobs that run on their own interval thread; jobs handed to the task runner
     * are not added here, and stop() shuts down just these threads.
     */
    private ArrayList<ImportDirThreadImpl> importThreads;
    private SftpServer sftpServer;
    private TaskRunner taskRunner;
    private String instanceName;
    private Integer portOffset = null;
    /**
     * Kept so that stop() can interrupt a startup that is still waiting between retries.
     */
    private Thread startupThread;

    public ELOFtpConfigStore getConfigStore()
    {
        return configStore;
    }

    public File getConfDir()
    {
        return confDir;
    }

    public String getInstanceName()
    {
        return instanceName;
    }
    
    public ELOFtpControlSocket getControlSocket()
    {
        return controlSocket;
    }

    @Override
    public ELOFtpConfig getFtpConfig()
    {
        return ftpConfig;
    }
    public void setFtpConfig(ELOFtpConfig config)
    {
        ftpConfig = config;
    }

    public FtpServer getFtpServer()
    {
        return ftpServer;
    }
    public SftpServer getSftpServer(){
        return sftpServer;
    }

    public IJavaWebServer getHttpServer()
    {
        return httpServer;
    }
    public File getHomeDir()
    {
        return homeDir;
    }
    public HashMap<String, ELOFtpRepository> getRepositories()
    {
        return repositories;
    }

    public ArrayList<LPRServerSocket> getLprSocketList()
    {
        return lprSocketList;
    }

    public ELOFtpMonitoring getMonitoring()
    {
        return monitoring;
    }

    public void setMonitoring(ELOFtpMonitoring monitoring)
    {
        this.monitoring = monitoring;
    }

    public TaskRunner getTaskRunner()
    {
        return taskRunner;
    }

    /**
     * Returns the last instance whose constructor finished, or null if none has finished yet.
     */
    public  static ELOFtpDaemonImpl getSingleton()
    {
        return singleton;
    }

    /**
     * Retries startInBackground() until it returns normally, a license exception is raised or the
     * thread is interrupted, so repository outages at boot do not stop the daemon.
     */
    private class ELOFtpStartupBackgroundThread extends Thread
    {
        @Override
        public void run()
        {
            if(m_logger.isDebugEnabled())
                m_logger.debug("ELOFtpStartupBackgroundThread::run() debug");

            // The first attempt waits 2000 ms. After any ordinary failure the wait becomes 10000
            // ms and stays at that value for each later attempt.
            int sleepTime = 2000;
            while(true)
            {
                try
                {
                    Thread.sleep(sleepTime);
                    startInBackground();
                    if(m_logger.isDebugEnabled())
                        m_logger.debug("After startInBackground");
                }
                catch(ELOFtpLicenseException licEx)
                {
                    // A license exception ends the retries for good. The license failures that
                    // startInBackground raises itself are plain Exception instances, so they go to
                    // the retry branch below.
                    if(m_logger.isErrorEnabled())
                        m_logger.error("License error detected. Background startup thread is being terminated ...");
                    licEx.toString();
                    break;
                }
                catch(InterruptedException ex)
                {
                    // An interrupt from stop() during the sleep ends the loop. An interrupt that
                    // arrives while startInBackground runs leaves the interrupt status set unless
                    // the called code clears it, so the next sleep then throws at once.
                    ex.toString();
                    if(m_logger.isErrorEnabled())
                        m_logger.error("Interupted here");
                    break;
                }
                catch(Exception ex)
                {
                    // Probably temporary issue. Retry
                    sleepTime = 10000;
                    if(m_logger.isInfoEnabled())
                    {
                        m_logger.info("Temporary error detected.");
                        m_logger.info("Retrying to initialize service within next " + sleepTime + " msecs");
                    }

                    ex.toString();
                    continue;
                }

                // Reached only after startInBackground returned normally; one success ends the
                // thread.
                break;
            }

            if(m_logger.isDebugEnabled())
                m_logger.debug("ELOFtpStartupBackgroundThread::run() leaving");
        }

    }

    /**
     * Uses the default with no extra console logging.
     */
    public ELOFtpDaemonImpl() throws Exception
    {
        this(false);
    }

    /**
     * Reads the home, config-name and instance-name system properties, then sets up logging,
     * globals and the environment before loading the configuration. Any failure is logged and
     * rethrown, and singleton is left unchanged.
     */
    public ELOFtpDaemonImpl(boolean logToConsole) throws Exception
    {
        homeDir = null;
        controlSocket = null;
        ftpConfig = null;
        ftpServer = null;
        httpServer = null;
        monitoring = null;
        repositories = null;
        lprSocketList = new ArrayList<LPRServerSocket>();
        userManager = null;
        importThreads = new ArrayList<ImportDirThreadImpl>();
        sftpServer = null;
        taskRunner = null;
        instanceName = "ftp4elo";

        try
        {
            // catalina.home is required, and its default of an empty string triggers the exception
            // below; catalina.config defaults to server.xml and catalina.instanceName to ftp4elo.
            String homeDir = System.getProperty("catalina.home", "");
            String configName = System.getProperty("catalina.config", "server.xml");
            instanceName = System.getProperty("catalina.instanceName", "ftp4elo");
            if(homeDir == null || (homeDir.compareToIgnoreCase("") == 0))
                throw new Exception("No home directory specified. Specify catalina.home");
            // Double quotes become spaces and the ends are trimmed, so a quoted value such as
            // "/opt/ftp" becomes /opt/ftp; a quote inside the path would stay as a space.
            homeDir = homeDir.replace('"', ' ').trim();
            this.homeDir = new File(homeDir);
            // All configuration files, including logback.xml, the config file and the license
            // files, are looked up under <home>/res/conf.
            confDir = new File(homeDir, "res/conf");
            repositories = new HashMap<String, ELOFtpRepository>();
            configStore = ELOFtpConfigStore.fromDir(this.confDir);
            File logBackFile = new File(getConfDir(), "logback.xml");
            // Logback is configured before the first log line below, so those lines already go to
            // the configured appenders.
            LogbackHelper.configure(logBackFile);
            if(logToConsole)
                LogbackHelper.createLoggerFor("ROOT", null, AppenderType.Console);
            // The log dir is the parent of the root logger's file. It is null when the root logger
            // writes no file, and import-job loggers then fall back to plain loggers without
            // files.
            File rootLoggerFile = LogbackHelper.getRootLogFile();
            File logDir = (rootLoggerFile != null) ? rootLoggerFile.getParentFile() : null;

            Thread.sleep(500);

            if(m_logger.isInfoEnabled())
            {
                m_logger.info("Home-dir: " + this.homeDir.toString());
                m_logger.info("Conf-dir: " + this.confDir.toString());
                m_logger.info("Log-dir: " + logDir);
                m_logger.info("Instance-Name: " + this.instanceName);
            }
            // This only checks that the named file exists as a regular file under the conf dir;
            // the configuration itself comes from configStore.getConfig() further down.
            File configFile = new File(getConfDir(), configName);
            if(!configFile.isFile())
                throw new FileNotFoundException("No config file found (FileName := " + configFile.toString() + ")");

            // Set Globals
            ELOFtpGlobals.ConfigDir = this.confDir;
            ELOFtpGlobals.HomeDir = this.homeDir;
            ELOFtpGlobals.LogDir = logDir;                                      

            try
            {
                // A missing or broken environment file is not fatal: a default SysEnvironment is
                // used instead, and later code relies on Environment never being null.
                ELOFtpGlobals.Environment = SysEnvironment.fromConfDir(this.confDir);
            }
            catch(Exception ex)
            {
                if(m_logger.isWarnEnabled())
                    m_logger.warn("Error loading environment file: ", ex);
                ELOFtpGlobals.Environment = new SysEnvironment();
            }

            /**
             * Java 8 and older: apply environment settings to the process environment
             */
            if(ELOFtpGlobals.Environment.getJavaVersion() <= 8)
                ELOFtpGlobals.Environment.applyToEnvironment();


            if(m_logger.isInfoEnabled())
            {
                m_logger.info("Java-Major-Version: " + ELOFtpGlobals.Environment.getJavaVersion());
                m_logger.info("Java-Spec-Version: " + System.getProperty("java.specification.version"));
                m_logger.info("Stage-Name: " + ELOFtpGlobals.Environment.getCurrentStageName());
                m_logger.info("Production-Environment: " + ELOFtpGlobals.Environment.isProductionEnvironment());
            }

            // Must be set before start(), which reads LPR, HTTP and other settings from this
            // config.
            this.ftpConfig = configStore.getConfig();

            // Single instance
            singleton = this;
            // Assign daemon instance to global variabel
            ELOFtpGlobals.DaemonInstance = this;
        }
        catch(Exception ex)
        {
            if(m_logger.isErrorEnabled())
                m_logger.error("ELOFtpDaemon::_constructor() error occured: ", ex);
            // Rethrown unchanged so the caller sees the original exception type, including
            // FileNotFoundException for a missing config file.
            throw ex;
        }
    }
    
       /**
        * Launches the background startup first and then installs the parts that need no
        * repository. Control-socket and monitoring failures are only logged, while errors from the
        * LPR ports, the HTTP server or the task runner abort start() and are rethrown.
        */
       public void start() throws Exception
    {
        if(m_logger.isDebugEnabled())
            m_logger.debug("ELOFtpDaemon::start() entering");

        try
        {
            if(m_logger.isInfoEnabled())
                m_logger.info("Starting background thread for repositories...");
            // Started before everything else, so the first startInBackground attempt runs about 2
            // s later on its own thread; start() returns without waiting for it.
            ELOFtpStartupBackgroundThread thread = new ELOFtpStartupBackgroundThread();
            startupThread = thread;
            thread.start();
 
            if(m_logger.isInfoEnabled())
                m_logger.info("Installing control socket...");
            try
            {
                // A failure here is logged only, and controlSocket stays null; stop() checks for
                // that.
                controlSocket = new ELOFtpControlSocket(this);
            }
            catch(Exception ex)
            {
                if(m_logger.isErrorEnabled())
                    m_logger.error("Error installing FTP control socket", ex);
            }

            // Each enabled LPR port gets its own socket. An exception from create() leaves start()
            // even though the startup thread is already running.
            for(LPRPortSettings lprPort : getFtpConfig().getLprPorts())
            {
                if(lprPort.isEnabled())
                {
                    if(m_logger.isInfoEnabled())
                        m_logger.info("Installing LPR port...");
                    lprSocketList.add(LPRServerSocket.create(lprPort));
                }
            }

            if(getFtpConfig().getHttpServerSettings().isEnabled())
            {
                int majorVersion = ELOFtpGlobals.Environment.getJavaVersion();
                // The embedded Tomcat server needs Java 11 or newer; on older versions httpServer
                // stays null and only a warning is logged.
                if(majorVersion >= 11)
                {
                    if(m_logger.isInfoEnabled())
                        m_logger.info("Installing HTTP server (Tomcat10) ...");

                    httpServer = new Ftp4EloTomcatServer(configStore, this);
                    getHttpServer().start();
                }
                else
                {
                    if(m_logger.isWarnEnabled())
                    {
                        m_logger.warn("HTTP Server is enabled in settings. Due to older Java Version it is being disabled.");
                        m_logger.warn("At least Java version 11 is required as it uses Tomcat10 as dependency instead of TJWS.");
                    }
                }
            }

            try
            {
                if(m_logger.isInfoEnabled())
                    m_logger.info("Installing monitoring system ...");
                // Assigned before start(), so a failing start() still leaves monitoring set and
                // stop() will call stop() on it.
                monitoring = new ELOFtpMonitoring(this);
                monitoring.start();
            }
            catch(Exception ex)
            {
                if(m_logger.isErrorEnabled())
                    m_logger.error("Error while installing monitoring system: ", ex);
            }
            
            if(m_logger.isInfoEnabled())
                m_logger.info("Installing task runner ...");

            // startInBackground registers trigger and scheduled jobs with this runner, so it has
            // to exist by then. It is assigned here, after the background thread was launched, and
            // that thread's first attempt comes only after its initial 2 s wait.
            taskRunner = new TaskRunner();
            getTaskRunner().start();

            if(m_logger.isInfoEnabled())
                m_logger.info("Base initialization has been finished");
            
        }
        catch(Exception ex)
        {
            if(m_logger.isErrorEnabled())
                m_logger.error("ELOFtpDaemon::start() error occured", ex);
            throw ex;
        }        

        if(m_logger.isDebugEnabled())
            m_logger.debug("ELOFtpDaemon::start() leaving");
    }

    /**
     * Copies any map into a TreeMap of strings so that entries print sorted by key. Keys and
     * values go through toString(), so a null key or value would throw.
     */
    private TreeMap<String, String> buildTreeMap(Map<?, ?> otherMap)
    {
        TreeMap<String, String> ret = new TreeMap<String, String>();
        for(Map.Entry<?, ?> entry : otherMap.entrySet())
            ret.put(entry.getKey().toString(), entry.getValue().toString());
        return ret;
    }


    /**
     * Logs each Java system property and environment variable, sorted by name. startInBackground
     * calls it on each attempt, so each retry repeats the whole dump.
     */
    public void printEnvironment()
    {

        if(m_logger.isInfoEnabled())
            m_logger.info("Java System Properties ...");
        // Print Java system properties
        TreeMap<String, String> props = buildTreeMap(System.getProperties());
        for(Map.Entry<String, String> entry : props.entrySet())
        {
            if(m_logger.isInfoEnabled())
                m_logger.info("     " + entry.getKey() + " --> " + entry.getValue());
        }

        // Print environment variables
        if(m_logger.isInfoEnabled())
            m_logger.info("System environment ...");
        TreeMap<String, String> envVars = buildTreeMap(System.getenv());
        for(Map.Entry<String, String> entry : envVars.entrySet())
        {
            if(m_logger.isInfoEnabled())
                m_logger.info("     " + entry.getKey() + " --> " + entry.getValue());
        }
    }

    /**
     * Builds and starts an Apache FtpServer only when FTP is enabled, with one listener on the
     * configured port, the ELOFtplet, this daemon's user manager and ELOFtpFileSystem.
     */
    private void startFTPServer() throws FtpException
    {
        if(getFtpConfig().isFtpEnabled())
        {
            HashMap<String, Ftplet> mapFtplets = new HashMap<String, Ftplet>();
            mapFtplets.put("ELOftplet", new ELOFtplet());
            FtpServerFactory serverFactory = new FtpServerFactory();
            ListenerFactory factory = new ListenerFactory();
            DataConnectionConfigurationFactory dccFactory = new DataConnectionConfigurationFactory();

            // Passive settings are applied only when the configured string is non-empty, otherwise
            // the library defaults stay. These getters are expected to return non-null strings.
            if(getFtpConfig().getPassiveAddress().length() > 0)
                dccFactory.setPassiveAddress(getFtpConfig().getPassiveAddress());

            if(getFtpConfig().getPassiveAddressExternal().length() > 0)
                dccFactory.setPassiveExternalAddress(getFtpConfig().getPassiveAddressExternal());

            if(getFtpConfig().getPassivePorts().length() > 0)
                dccFactory.setPassivePorts(getFtpConfig().getPassivePorts());

            DataConnectionConfiguration config = dccFactory.createDataConnectionConfiguration();

            // FTPS activation
            if(ftpConfig.getKeystoreFile() != null &&
                    ftpConfig.getKeystoreFile().length() > 0)
            {
                SslConfigurationFactory ssl = new SslConfigurationFactory();
                // Specify custom SSL keystore
                File keyStoreFile = new File(ftpConfig.getKeystoreFile());
                // A relative keystore path is resolved against the config's conf dir; for example,
                // keystore.jks becomes <confDir>/keystore.jks.
                if(!keyStoreFile.isAbsolute())
                    keyStoreFile = new File(ftpConfig.getConfDir(), keyStoreFile.getPath());
                
                ssl.setKeystoreFile(keyStoreFile);
                ssl.setKeystorePassword(ftpConfig.getKeystorePassword());
                // With require-SSL the listener uses implicit TLS from the first byte. Without it
                // the SSL configuration is still attached, so clients can switch to TLS on the
                // plain port.
                if(ftpConfig.isRequireSSL())
                    factory.setImplicitSsl(true);
                factory.setSslConfiguration(ssl.createSslConfiguration());
            }

            // A new user manager is created on each call, and stop() stops whichever one was
            // created last.
            userManager = new ELOFtpUserManager(this);
            factory.setPort(getFtpConfig().getPort());
            factory.setDataConnectionConfiguration(config);
            serverFactory.addListener("default", factory.createListener());
            serverFactory.setUserManager(userManager);
            serverFactory.setFtplets(mapFtplets);
            serverFactory.setFileSystem(new ELOFtpFileSystem());
            FtpServer server = serverFactory.createServer();
            server.start();
            // Assigned only after start() succeeds, so a failure leaves ftpServer null and the
            // next startInBackground attempt tries again.
            ftpServer = server;
        }       
    }
    /**
     * Starts the SFTP server when its settings exist and are enabled. Each usable import dir
     * becomes a home dir, optionally with its own password. Errors are logged and not thrown.
     */
    private void startSFTPServer(){
        if(getFtpConfig().getSftpServerSettings() == null || !getFtpConfig().getSftpServerSettings().isSftpEnabled())
            return;
        
        try
        {
            // The port comes from getEffectivePort() rather than a raw setting.
            int port = getFtpConfig().getSftpServerSettings().getEffectivePort();
            if(m_logger.isInfoEnabled())
                m_logger.info("SFTP server is enabled. Starting SFTP Server on port ("+port+") ...");
            for(ImportDir importDir : getFtpConfig().importdirs())
            {
                // Each enabled import dir with a valid path is mapped by lower-cased alias, so an
                // alias Scans becomes the key scans. The settings maps are changed in place, so a
                // second call writes the same keys again.
                if(importDir.isEnabled() && importDir.hasValidPath())
                {
                    File fimportDir = new File(importDir.getPath());
                    String alias = importDir.getAlias().toLowerCase();
                    getFtpConfig().getSftpServerSettings().getHomeDirs().put(alias, fimportDir.toPath());
                    // A per-directory password is stored only when one is set; the others keep
                    // whatever login rule the SFTP server applies by default.
                    if(!TextUtils.isEmpty(importDir.getSftpPassword()))
                    {
                        if(m_logger.isInfoEnabled())
                            m_logger.info("    Custom SFTP password enabled for import dir " + importDir.getAlias());
                        getFtpConfig().getSftpServerSettings().getDirPasswords().put(alias,importDir.getSftpPassword());
                    }
                }
            }
            sftpServer = new SftpServer(getFtpConfig().getSftpServerSettings());
            if(m_logger.isInfoEnabled())
                m_logger.info("SFTP server is started");
        }
        catch(Exception ex)
        {
            if(m_logger.isErrorEnabled())
                m_logger.error("Error starting SFTP server: ", ex);
        }
    }

    /**
     * Loads one license file for the licensee's first name part and checks that it covers a known
     * product and has not expired. It then sets LimitedVersion and Edition in ELOFtpGlobals and
     * returns the certificate; on any failure it throws.
     */
    private LicenseCertificate doLicenseCheck(File licFileName, String[] licenseParts) throws Exception
    {
        if(m_logger.isInfoEnabled())
            m_logger.info("Performing license check on license file " + licFileName.toString());


        LicenseCertificate licCert = null;

        try
        {
            // A container file holds the encrypted license as text, which is turned back into
            // bytes with the platform default charset. A plain file is loaded directly.
            if(!LicenseCertificateContainer.isContainerFile(licFileName))
            {
                licCert = LicenseCertificate.load(licFileName, licenseParts[0]);
            }
            else
            {
                LicenseCertificateContainer container = LicenseCertificateContainer.load(licFileName);
                ByteArrayInputStream bis = new ByteArrayInputStream(container.getCryptedVersion().getBytes());
                licCert = LicenseCertificate.load(bis, licenseParts[0]);
            }


            long nowMillis = System.currentTimeMillis();
            boolean issueDateTooOld = licCert.getIssueDate() < 1496006327000L;
            boolean recentIssue = licCert.getIssueDate() + (30 * 1000) > nowMillis;
        }
        catch(Exception licException)
        {
            if(m_logger.isErrorEnabled())
            {
                m_logger.error("Error while loading license.");
                m_logger.error("This may indicate that the license file is corrupt or the name of the licensee does not match the certificate.");
            }
            throw new ELOFtpLicenseException(licException);
        }

        Product licProduct = null;
        String productName = null;
        // The two product names are tried in order, and the first one the certificate covers is
        // used for all later option lookups.
        for(String pn : new String[] { "ftp4elo", "ddi4elo"})
        {
            licProduct = licCert.queryProduct(pn);
            if(licProduct != null)
            {
                productName = pn;
                break;
            }
        }

        if(licProduct != null)
        {
            // Check license timeout
            Date datNow = new Date();
            // A validUntil of zero or less means no expiry. Otherwise a time earlier than now
            // throws before LimitedVersion or Edition are touched, so an expired file leaves the
            // globals unchanged.
            if(licCert.getValidUntil() > 0)
            {
                Date datExpire = new Date();
                datExpire.setTime(licCert.getValidUntil());
                if(datExpire.getTime() < datNow.getTime())
                {
                    throw new Exception("License check: license expired");
                }
            }

            // The value "1" in any case sets LimitedVersion to true. Nothing here sets it back to
            // false, so one limited license keeps it true.
            LicenseOption popt = licCert.queryOption(productName, "Limited");
            if(popt != null && popt.getValue().compareToIgnoreCase("1") == 0)
            {
                ELOFtpGlobals.LimitedVersion = true;
            }

            // Get edition from license                
            popt = licCert.queryOption(productName, "Edition");
            // A license without an Edition option counts as Community, which startInBackground
            // then handles under the community rules.
            if(popt != null)
            {
                ELOFtpGlobals.Edition = popt.getValue();
                if(m_logger.isInfoEnabled())
                    m_logger.info("Getting edition from license file " + ELOFtpGlobals.Edition);
            }
            else
                ELOFtpGlobals.Edition = "Community";

        }
        else
        {
            throw new Exception("License certificate check failed. No valid product found");
        }

        return licCert;
    }

    /**
     * One startup attempt. It resolves repository configs, reads the licensee and the license
     * count through the first enabled repository, and decides whether a license file is needed.
     * Then it builds repositories, servers and import jobs. It closes the repository connection on
     * both success and failure and rethrows errors so the background thread retries.
     */
    public void startInBackground() throws Exception
    {
        ELOIXWrapper ixWrapper = null;

        try
        {
            String licenseeName;

            printEnvironment();            

            // Find all license files in the config dir
            List<File> licFiles = FileUtils.findFiles(this.getConfDir().toPath(), ".lic");
            if(m_logger.isInfoEnabled())
                m_logger.info("Found " + licFiles.size() + " license files");
           
            ELOFtpIXConfig defRepository = null;

            // Forcing all environment variables
            for(ELOFtpIXConfig rep : getFtpConfig().repositories().getELORepositories())
            {
                if(rep.getExpandedConfig() == null)
                {
                    ELOFtpIXConfig expandedConfig = (ELOFtpIXConfig)ELOFtpGlobals.Environment.expandEnvironment(rep);
                    rep.setExpandedConfig(expandedConfig);
                }
            }

            // Check if any repository is marked as "enabled"
            for(ELOFtpIXConfig rep : getFtpConfig().repositories().getELORepositories())
            {
                // Find first enabled repository
                if(rep.isEnabled())
                {
                    defRepository = rep;
                    break;
                }
            }

            if(defRepository == null)
                throw new Exception("No enabled repository defined. Cannot start");
            
            // Open connection to get licensee and number of licenses
            ixWrapper = new ELOIXWrapper(defRepository.getExpandedConfig());        
            ixWrapper.checkConnection();
            licenseeName = ixWrapper.getLicenseeName();
            // Line breaks are turned into a literal backslash-n and then split on it, so
            // "Name\nBranch" gives ["Name","Branch"]. Only the first part is used, and a name
            // without a line break is used whole.
            String[] licenseParts = licenseeName.replace("\n", "\\n").replace("\r", "\\n").split("\\\\n");
            if(m_logger.isInfoEnabled())
                m_logger.info("Licensee name for license check: " + licenseParts[0]);
            final int numberOfLicenses = ixWrapper.getIx().ix().getServerInfo().getLicense().getNbOfServerLicenses();
            final int numberOfImportJobs = getFtpConfig().importdirs().getEnabledImportDirs().length;
            if(m_logger.isInfoEnabled())
            {
                m_logger.info("Number of licenses: " + numberOfLicenses);
                m_logger.info("Enabled import dirs: " + numberOfImportJobs);
            }

            boolean isLicenseRequired = true;
            Integer maxImportJobs = null;
            Integer maxRepositories = null;
            String licenseType = null;
            boolean foundValidLicense = false;

            // Perform license check for each possible license file
            for(File licFileNameIt : licFiles)
            {
                try
                {
                    // This may either throw an exception or return a valid license                
                    doLicenseCheck(licFileNameIt, licenseParts);
                    
                    // Mark license as licensed
                    licenseType = "Licensed";
                    // Mark that there is a valid license
                    foundValidLicense = true;
                }
                catch(Exception ex)
                {
                    // License not valid
                }
            }

            // Community tiers depend on the server license count; for example, 40 licenses give
            // Community2 with at most 6 import jobs. Counts of 15 or less give Community1 with no
            // job limit, 51 to 500 give Community3 with 3 jobs, and more than 500 require a
            // license file.
            if("Community".equalsIgnoreCase(ELOFtpGlobals.Edition))
            {
                if(m_logger.isInfoEnabled())
                    m_logger.info("Community Edition detected due to license, missing license or old license not having Edition option ...");
                
                isLicenseRequired = false;
                
                if(numberOfLicenses <= 15)
                {
                    if(m_logger.isInfoEnabled())
                        m_logger.info("Number of licenses less than 15. Running community edition type 1 (no limits for import jobs)");
                    licenseType = "Community1";
                }
                else if(numberOfLicenses <= 50)
                {
                    if(m_logger.isInfoEnabled())
                        m_logger.info("Number of licenses less than 50. Running community edition type 2 (default: max 6 import jobs, max 1 ELO repository)");
                    maxImportJobs = 6;
                    licenseType = "Community2";
                }
                else if(numberOfLicenses <= 500)
                {
                    if(m_logger.isInfoEnabled())
                        m_logger.info("Number of licenses less than 500. Running community edition type 3 (default: max 3 import jobs, max 1 ELO repository)");
                    maxImportJobs = 3;
                    licenseType = "Community3";
                }
                else
                {
                    // Enforce license
                    isLicenseRequired = true;
                }
            }

            if(m_logger.isInfoEnabled())
                m_logger.info("License-SKU: " + licenseType);

            // Only Community2 and Community3 have a job limit. With 40 licenses and 8 enabled
            // import jobs, 8 > 6 makes a license file necessary, and without one the attempt
            // throws. When a license is required from the start, a valid file must have been
            // found.
            if(!isLicenseRequired)
            {
                // Community edition. Check if max. limits exceeds license
                if(maxImportJobs != null)
                {
                    isLicenseRequired = numberOfImportJobs > maxImportJobs;
                    if(!foundValidLicense && isLicenseRequired)
                        throw new Exception("Active import jobs ("+numberOfImportJobs+") exceeding community license. No valid license found");
                }                
            }
            else if(!foundValidLicense)
                throw new Exception("Community edition is not applicable due to number of ELO licenses. No license file found");

            // Walk through ELO repositories and create corresponding objects; a retry after a later
            // step failed keeps the repositories, servers and threads that the earlier try started
            if(getRepositories().isEmpty())
            for(ELOFtpIXConfig ixConfig : getFtpConfig().repositories().getELORepositories())
            {
                if(ixConfig.isEnabled())
                {
                    // Each enabled repository is built from its expanded config and keyed by its
                    // lower-cased alias. Two aliases that differ only in case therefore share one
                    // entry, and the later one wins.
                    ELOFtpRepositoryImpl rep = new ELOFtpRepositoryImpl(ixConfig.getExpandedConfig(), getFtpConfig());
                    String aliasName = ixConfig.getAliasName().toLowerCase();

                    if(aliasName != null)
                        if(aliasName.isEmpty())
                        {
                            // Probably only one repository is active and doesn't need "alias"
                        }

                    // Store repository in map
                    getRepositories().put(aliasName, rep);
                }
            }
            
            // Start FTPS server to allow for logins
            if(ftpServer == null)
                startFTPServer();
            
            // Start SFTP server
            if(sftpServer == null)
                startSFTPServer();

             // Start up import dir threads
            if(m_logger.isInfoEnabled())
                m_logger.info("Installing import dir/jobs threads and loggers");
            // The appender files are read once before the loop, so loggers created inside the loop
            // do not appear in this map.
            HashMap<String, File> appenderFiles = LogbackHelper.getAppenderFiles();
            for(ImportDir importDir : getFtpConfig().importdirs())
            {
                // A job that already has a thread from an earlier attempt is skipped, so a retry
                // does not start it twice.
                if(importDir.getImportDirThread() != null)
                    continue;
                // Jobs without instance name are to be executed by all instances
                if(importDir.hasInstanceName() && !importDir.isInstanceMatch(this.instanceName))
                {
                    if(m_logger.isInfoEnabled())
                        m_logger.info("Import job does not belong to this instance and is being ignored: " + importDir.getAlias());
                    continue;                    
                }

                // Used only when the path is invalid: a file-based job needs a path, while other
                // jobs may run without one.
                boolean isFileBasedJob = importDir.isFileBasedJob();

                if(!importDir.isEnabled())
                {
                    if(m_logger.isInfoEnabled())
                        m_logger.info("Import job disabled. Ignoring: " + importDir.getAlias());
                    continue;
                }

                // A valid path must also be an existing directory at this moment, otherwise the
                // job is skipped for this attempt.
                if(importDir.hasValidPath())
                {
                    // Check if the job directory is present
                    File fimportDir = new File(importDir.getPath());
                    if(!fimportDir.isDirectory())
                    {
                        if(m_logger.isWarnEnabled())
                            m_logger.warn("Import job not found. Ignoring: " + importDir.getPath());
                        continue;
                    }
                }
                else
                {
                    if(isFileBasedJob)
                    {
                        if(m_logger.isWarnEnabled())
                            m_logger.warn("Import job is file based, but no path has been specified. Ignoring: " + importDir.getAlias());
                        continue;
                    }
                }

                // Jobs without actions are skipped entirely; they get no logger, no thread and no
                // task-runner entry.
                if(importDir.actions().size() > 0)
                {
                    boolean loggerInstalled = false;
                    // Check if logger has been created already

                    for(String loggerKey : new String[] { "importjob", importDir.getLoggerName(true).toUpperCase(), importDir.getLoggerName(false).toUpperCase() })
                    {
                        // A logger counts as present when any of the three keys already has an
                        // appender file. For example, an importjob appender in logback.xml stops
                        // per-job files from being created, and then no counter appender is
                        // attached either.
                        loggerInstalled = appenderFiles.containsKey(loggerKey);
                        if(loggerInstalled)
                            break;
                    }
                    if(!loggerInstalled)
                    {                        
                        ch.qos.logback.classic.Logger logger = null;                   
                        String loggerName = importDir.getLoggerName(true);
                        if(ELOFtpGlobals.LogDir != null)
                        {
                            // The folder name is the escaped logger name with dots replaced by
                            // dashes, so a name a.b gets the folder a-b under the log dir.
                            String dirName = FileUtils.escapeFileName(loggerName).replace('.', '-');                                                
                            File logDir = new File(ELOFtpGlobals.LogDir, dirName);
                            if(!logDir.isDirectory())
                                logDir.mkdirs();
                            File logFile = new File(logDir, FileUtils.escapeFileName(importDir.getAlias()) + ".log");
                            // Backslashes become forward slashes before the path goes to Logback,
                            // so Windows paths are passed in the same form as others.
                            String logFileLinux = logFile.toString().replace("\\", "/");
                            logger = LogbackHelper.createLoggerFor(loggerName, logFileLinux, AppenderType.RollingFile, true);
                            if(m_logger.isInfoEnabled())
                                m_logger.info("Installing log file " + logFileLinux + " for import dir " + importDir.getAlias());                                
                        }
                        else
                        {
                            // Without a log dir the job still gets a logger so that the counter
                            // appender below can be attached.
                            logger = LogbackHelper.getLogger(loggerName);
                            if(m_logger.isInfoEnabled())
                                m_logger.info("Log-Dir is empty. Cannot create logger for import dir "+importDir.getAlias());
                        }                        

                        // The counter appender is attached in both branches and started only after
                        // it has been added to the logger.
                        ImportDirCounterAppender appender = new ImportDirCounterAppender(importDir);
                        logger.addAppender(appender);
                        appender.start();                                                                                                                     
                    }
                    
                    // Create thread for current job
                    if(!importDir.isEnableTaskScheduler())
                    {
                        // A positive interval gives the job its own polling thread. An interval of
                        // zero or less hands the job to the task runner, which runs it on a
                        // trigger.
                        if(importDir.getInterval() > 0)
                        {
                            // Start the worker thread to handle for the current import job
                            ImportDirThreadImpl thread = new ImportDirThreadImpl(importDir);
                            thread.start();
                            // Recording the thread on the job is what makes later attempts skip
                            // it.
                            importDir.setImportDirThread(thread);
                            importThreads.add(thread);                                                                                    
                        }
                        else
                        {
                            // Action is executed by trigger
                            if(m_logger.isInfoEnabled())
                                m_logger.info("Import-Job is marked for trigger call: " + importDir.getPath());
                            getTaskRunner().register(importDir);
                        }
                    }
                    else
                    {
                        if(m_logger.isInfoEnabled())
                            m_logger.info("Import-Dir is being registered for task scheduler: " + importDir.getPath());
                        getTaskRunner().register(importDir);
                    }                    
                }
                else
                {
                    if(m_logger.isInfoEnabled())
                        m_logger.info("Import-Dir " + importDir.getAlias() + " does not have any actions. Ignoring.");
                }
            }            
            if(m_logger.isInfoEnabled())
                m_logger.info("Started " + importThreads.size() + " import dir threads");
            // Reached only when every step above succeeded; this return is what ends the
            // background retry loop.
            ixWrapper.close();
        }
        catch(Exception ex)
        {
             if(m_logger.isErrorEnabled())
                m_logger.error("ELOFtpDaemon::start() error occured: ", ex);

            if(ixWrapper != null)
                ixWrapper.close();

            // Rethrown so the background thread waits 10 s and calls this method again.
            throw ex;
        }               
    }
    /**
     * Stops the daemon on a separate thread
     */
    public void stopAsync(){
        // The stop runs on a new thread, so the caller returns at once. Any exception from stop()
        // is swallowed, and it is the singleton that gets stopped, not necessarily this instance.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    ELOFtpDaemonImpl.getSingleton().stop();
                }catch(Exception ex){
                    ex.toString();
                }
            }
        });
        t.start();
    }
    /**
     * Shuts down the parts in a fixed order: the startup thread and control socket first, then the
     * FTP and SFTP servers, user manager, LPR sockets, HTTP server, monitoring, task runner,
     * import threads and repositories. Each part is skipped if it was never created. The startup
     * thread is only interrupted, not waited for.
     */
    public void stop() throws Exception
    {

        if(m_logger.isDebugEnabled())
            m_logger.debug("ELOFtpDaemon::stop() entering");

        // A startup still retrying ends
        if(startupThread != null)
            startupThread.interrupt();

        // Stop control socket
        if(getControlSocket() != null)
            getControlSocket().close();

        // Stop FTP Server
        if(getFtpServer() != null)
        {
            if(m_logger.isInfoEnabled())
                    m_logger.info("Stopping FTP Server ...");
            getFtpServer().stop();
        }
        // Stop SFTP Server. Server will be null if disabled.
        if(getSftpServer() != null){
            if(m_logger.isInfoEnabled())
                    m_logger.info("Stopping SFTP server ...");
            getSftpServer().close();
        }
            
        // Stop user manager
        if(userManager != null)
            userManager.stop();


        // Stop LPR server
        if(getLprSocketList().size() > 0)
        {
            for(LPRServerSocket socket : getLprSocketList())
                socket.stop();
        }

        // Stop web server
        if(getHttpServer() != null)
            getHttpServer().stop();

        // Stop monitoring system
        if(getMonitoring() != null)
            getMonitoring().stop();

        // Stop task runner
        if(getTaskRunner() != null)
            getTaskRunner().stop();

        //import dir threads
        for(ImportDirThreadImpl thread : importThreads)
            thread.shutdown();

        // Destroy repositories
        for(ELOFtpRepository rep : getRepositories().values())
            rep.destroy();

        // Waits 3 s after shutting the parts down before setting the global flag that ends all
        // repository connections.
        Thread.sleep(3000);
        ELOGlobal.ShutdownAllConnections = true;

        if(m_logger.isDebugEnabled())
            m_logger.debug("ELOFtpDaemon::stop() leaving");
    }

    public Integer getPortOffset()
    {
        return portOffset;
    }

    public void setPortOffset(Integer portOffset)
    {
        this.portOffset = portOffset;
    }
}
