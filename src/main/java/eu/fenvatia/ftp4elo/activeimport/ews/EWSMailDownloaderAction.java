package eu.fenvatia.ftp4elo.activeimport.ews;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpConfigStore;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.ELOFtpIXConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.security.AzureClientSecret;
import eu.fenvatia.ftp4elo.security.CredentialStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.util.TextUtils;
import org.slf4j.MDC;

/**
 * Import action that turns an import directory's action parameters into a command line and runs
 * EWSMailDownloader in the same process.
 */
@FileBasedAction
public class EWSMailDownloaderAction extends ActionBase {

    @Override
    public void destroy() {

    }

    /**
     * Reads both the import directory and the action from the same argument array, then runs them
     * like a scheduled import would. The result of execute is not used.
     */
    public static void main(String[] args){

        // execute() builds up the arguments for EWSMailDownloader
        // and runs its main method

        ImportDir importDir = ImportDir.fromArgs(args);
        ImportAction importAction = ImportAction.fromArgs(args);

        EWSMailDownloaderAction downloader = new EWSMailDownloaderAction();
        downloader.execute(importDir,importAction);

    }

    /**
     * Returns false when a client secret id is given but the daemon has no config store or the id
     * is not known, and when the run fails (e.g. missing script file or a downloader error).
     */
    public boolean execute(ImportDir importDir, ImportAction action){

        initLogger(importDir);

        // build arg array
        String[] args = {};
        boolean rc = true;
        try {
            if(logger.isInfoEnabled()) logger.info("Running EWS maildownloader action");
            ArrayList<String> argList = new ArrayList<String>();
            ArrayList<String> boolList = new ArrayList<String>(); // params that are allowed only with values: false|true  ... are boolean
            String repositoryAliasName = importDir.getRepositoryId();
            String loggerPrefix = importDir.getLoggerName();

            ELOFtpIXConfig[] configs = ELOFtpConfig.getCurrentConfig().repositories().getELORepositories();
            // The first repository is used when no alias is given or no alias matches.
            ELOFtpIXConfig targetConfig = configs[0]; // take first by default

            if(repositoryAliasName != null && repositoryAliasName.length() > 0){

                for (ELOFtpIXConfig ixConfig: configs){
                    // Aliases match without regard to case, and the first match wins.
                    if(ixConfig.getAliasName().compareToIgnoreCase(repositoryAliasName) == 0){
                        targetConfig = ixConfig;
                        break;  // we need to get out of the loop if we have found the configuration
                    }
                }
            }

            // The client secret values go in before the action parameters, so they come first on
            // the command line. The application id is passed as /clientid.
            if(action.hasParameter("clientsecretid")){
                String secId = action.parameters().get("clientsecretid");
                if(logger.isInfoEnabled()) logger.info("ClientSecret-Id specified --> " + secId);
                ELOFtpConfigStore configStore = ELOFtpGlobals.DaemonInstance.getConfigStore();
                if(configStore == null){
                    if(logger.isErrorEnabled()) logger.error("No config store in FTP-Daemon. Cannot continue with action");
                    return false; // no config store, cannot continue
                }
                CredentialStore cs = configStore.getCredentials();
                AzureClientSecret clientSec = cs.getClientSecrets().getById(secId);
                if(clientSec == null){
                    if(logger.isErrorEnabled()) logger.error("Client secret " + secId + " is invalid. Cannot continue with action");
                    return false;
                }
                argList.add("/tenantid"); argList.add(clientSec.getTenantId());
                argList.add("/clientid"); argList.add(clientSec.getApplicationId());
                argList.add("/clientsecret"); argList.add(clientSec.getClientSecret());

            }

            // boolean params with false|true
            boolList.add("attachments");
            // Any other value, such as "false" or "yes", leaves the flag out completely.
            boolList.add("tagmails");
            boolList.add("purge");
            boolList.add("metafiles");
            boolList.add("impersonate");
            boolList.add("recursive");
            boolList.add("reexport");
            boolList.add("makesubdirs");
            boolList.add("purge");
            boolList.add("metafilesattachments");
            boolList.add("exportinline");

            String targetDir = null;

            String scriptFile = action.getString("scriptfile");
            // A bare file name is looked up in the config directory. If no config directory is
            // set, the name is used as given. The existence check comes after this lookup, and a
            // missing file throws.
            if(!TextUtils.isEmpty(scriptFile)){
                File sf = new File(scriptFile);
                if(!sf.isAbsolute() || (!scriptFile.contains("/") && !scriptFile.contains("\\"))){
                    // it could be relative, so expand it with the config directory
                    if(ELOFtpGlobals.ConfigDir == null){
                        logger.warn("Config-Dir is empty");
                    }else{
                        if(logger.isInfoEnabled())
                            logger.info(new StringBuilder("Building script file full path to ").append(ELOFtpGlobals.ConfigDir).toString());
                        sf = new File(ELOFtpGlobals.ConfigDir, scriptFile);
                        if(logger.isInfoEnabled())
                            logger.info(new StringBuilder("Full path: ").append(sf.toString()).toString());
                    }
                }

                if(sf.isFile()==false)
                    throw new FileNotFoundException("Cannot find EWS downloader script file: " + sf.toString());

                // The loop below passes the parameters on, so it passes the resolved path and not
                // the name the user gave.
                action.parameters().put("scriptfile",sf.toString());  // overwrite with full path
            }

            if(action.hasParameter("targetdir")){
                targetDir = action.getString("targetdir");
            }

            // An empty targetdir falls back to the import directory. It is written back into the
            // parameters so the loop below passes it on.
            if(targetDir == null || targetDir.length() == 0){

                // no target dir set --> take import-dir
                targetDir = importDir.getPath();
                action.parameters().put("targetdir",targetDir);
            }

            // build our command-line to be passed into EWSMailDownloader

            for (Map.Entry<String, String> entry : action.parameters().entrySet()){

                String key = entry.getKey();  // key is command line parameter name
                if(boolList.contains(key)){

                    // Flags match "1" or "true" without regard to case.
                    if(entry.getValue().equalsIgnoreCase("1") || entry.getValue().equalsIgnoreCase("true")){
                        argList.add("/" + key);  // boolean flag is passed without value
                    }

                } else {

                    // NULL or empty string cannot be set as command line value
                    String val = entry.getValue();
                    // A parameter with no value is left out together with its key.
                    if( val != null && val.length() > 0){   // null or empty is not allowed
                        argList.add("/" + key);
                        argList.add(entry.getValue()); }
                }

            }

            // Always appended, after all action parameters.
            argList.add("/noconsole");

            if(targetConfig != null){
                argList.add("/ixurl"); argList.add(targetConfig.getRepositoryUrl());
                argList.add("/ixuser");  argList.add(targetConfig.getUserName());
                argList.add("/ixpass"); argList.add(targetConfig.getPassword());
            }

            // Set before the downloader runs, so its log lines carry the alias and path of the
            // import directory.
            MDC.put("ImportDir.AliasName",importDir.getAlias());  // due to the diagnostic keys the values need to be set
            MDC.put("ImportDir.Path", importDir.getPath());

            argList.add("/loggerprefix");
            argList.add(loggerPrefix);

            // finally we need to convert our array-list to array
            args = argList.toArray(new String[0]);

            // so now the execute method is ready to run main method of EWSMailDownloader
            if(logger.isInfoEnabled()) logger.info("Running EWS maildownloader ...");
            EWSMailDownloader.main(args);
            rc = true;

        }catch(Exception ex){
            if(logger.isErrorEnabled()) logger.error("Error running EWS maildownloader: ",ex);
            rc = false;
        }

        return rc;
    }

}
