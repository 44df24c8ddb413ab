package eu.fenvatia.ftp4elo;

import eu.fenvatia.ftp4elo.environment.SysEnvironment;

import java.io.File;

/**
 * This class contains all global objects (e.g. the main classes), config stuff and some useful helper functions
 */
public class ELOFtpGlobals {

    /**
     * Default max idle time for an ftp connection (seconds)
     */
    public static final int DEFAULT_MAX_IDLE_TIME = 20 * 60;

    /**
     * Default max simultaneous connections by user
     */
    public static final int DEFAULT_MAX_CONN_USER = 5;

    /**
     * Default max simultaneous connections by ip
     */
    public static final int DEFAULT_MAX_CONN_IP = 5;

    /**
     * Default max size of error list
     */
    public static final int DEFAULT_MAX_ERROR_BACKLOG = 10;

    /**
     * max simultaneous connections by ip
     */
    public static final int MAX_CONN_IP = 5;

    /**
     * max simultaneous connections by user
     */
    public static final int MAX_CONN_USER = 5;

    /**
     * max idle time for an ftp connection (seconds)
     */
    public static final int MAX_IDLE_TIME = 20 * 60;

    /**
     * max size of error list
     */
    public static int MAX_ERROR_BACKLOG = 10;


    /**
     * Config directory
     */
    public static File ConfigDir = null;

    /**
     * Home directory
     */
    public static File HomeDir = null;

    /**
     * Log directory
     */
    public static File LogDir = null;

    /**
     * Is this a free (limited) version?
     */
    public static boolean LimitedVersion = false;

    /**
     * Product edition name
     */
    public static String Edition = null;

    /**
     * RunTime environment
     */
    public static SysEnvironment Environment = null;

    /**
     * GUID of a special folder (JClient scripting base folder)
     */
    public final static String SPECIAL_FOLDER_JCLIENTSCRIPTINGBASE="(E10E1000-E100-E100-E100-E10E10E10E11)";

    /**
     * GUID of a special folder (ELO IX scripting base folder)
     */
    public final static String SPECIAL_FOLDER_IXSCRIPTINGBASE="(E10E1000-E100-E100-E100-E10E10E10E12)";

    /**
     * GUID of a special folder (ELO scripts folder)
     */
    public final static String SPECIAL_FOLDER_ELOSCRIPTS="(E10E1000-E100-E100-E100-E10E10E10E13)";


    /**
     * ID of the archive root folder
     */
    public final static String SPECIAL_FOLDER_ARCROOT = "1";

    /**
     * List of globally skipped filenames
     */
    public final static String[] GLOBAL_IGNORE_FILE_LIST = new String[]{
            "Thumbs.db"
    };

    /**
     * Daemon instance
     */
    public static ELOFtpDaemon DaemonInstance = null;

    /**
     * Is this a production environment
     *
     * @return true if the runtime environment reports production, false if none is set
     */
    public static boolean isProductionEnvironment(){
        // With no environment set yet, the code counts as non-production.
        if(Environment == null) return false;
        return Environment.isProductionEnvironment();
    }

    /**
     * Get the directory for the queries, creating it if needed
     * @return the queries dir
     */
    public static File getQueriesDir(){
        // If ConfigDir is still null, this resolves to a relative "Queries" path under the process
        // working directory.
        File queriesPath = new File(ConfigDir,"Queries");
        // A regular file named "Queries" also fails this check, and mkdirs then cannot create the
        // directory.
        if(!queriesPath.isDirectory()){
            // The mkdirs result is not checked, so the returned path may still not exist and
            // callers must cope with that.
            queriesPath.mkdirs();
        }
        return queriesPath;
    }
}
