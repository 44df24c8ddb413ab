/*
 * Runs a PowerShell script for an import directory through the jPowerShell library and logs the
 * result. execute reads the script file or inline source, parameters, executable, timeout and temp
 * folder from the action. It then builds a session configuration and an environment map, opens a
 * session in the import directory and executes the script once. The environment holds the compiled
 * variables from ELOFtpGlobals.Environment plus the bundled module path and the import directory's
 * path and alias. main builds the import directory and action from arguments and sets the system
 * environment first.
 */
package eu.fenvatia.ftp4elo.activeimport.powershell;

import com.profesorfalken.jpowershell.PowerShell;
import com.profesorfalken.jpowershell.PowerShellNotAvailableException;
import com.profesorfalken.jpowershell.PowerShellResponse;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.PathTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.util.TextUtils;

public class PowerShellAction extends ActionBase {

    public void destroy() {

    }

    public static void main(String[] args) {
        ImportDir importDir = ImportDir.fromArgs(args);
        ImportAction importAction = ImportAction.fromArgs(args);

        PowerShellAction action = new PowerShellAction();
        // a run of its own has no service to load the environment variables: the system's
        ELOFtpGlobals.Environment = new eu.fenvatia.ftp4elo.environment.SysEnvironment();
        action.execute(importDir, importAction);
    }

    /**
     * SneakyThrows lets any checked exception thrown outside the try leave without a throws
     * clause. The method returns true whether the script succeeded, failed or timed out; the
     * outcome appears only in the log.
     */
    @Override
    @SneakyThrows
    public boolean execute(ImportDir importDir, ImportAction action) {
        initLogger(importDir);

        String scriptPath = action.getString("scriptfile");
        String scriptContents = action.getString("scriptsource");
        String scriptParameters = action.getString("scriptparameters");
        String powerShellExe = action.getString("powershellexe");
        String loggerPrefix = importDir.getLoggerName();
        // maxwait is given in seconds; the default of -1 marks no configured limit.
        int maxWait = getInteger(action, "maxwait", -1);
        String tempFolder = getString(action, "tempfolder", null);

        Map<String, String> config = new HashMap<>();
        // -1 is passed on unchanged, while other values are turned into milliseconds, so maxwait
        // 30 becomes "30000".
        if (maxWait == -1)
            config.put("maxWait", Integer.toString(maxWait));
        else
            config.put("maxWait", Integer.toString(maxWait * 1000));

        config.put("workDir", importDir.getPath());

        // The compiled variables are turned into a string map that the session gets as its process
        // environment; the entries added below extend it.
        Map<String, String> environment = ELOFtpGlobals.Environment.getCompiledVariables(true).toStringMap();

        // Bundled modules under the home directory's bin/powerShell/modules are added to
        // PSModulePath only if that directory exists. An existing PSModulePath of this process
        // keeps its entries, and the bundled path is joined to it.
        File psModPath = new File(ELOFtpGlobals.HomeDir, "bin/powerShell/modules");
        if (psModPath.isDirectory()) {
            String currentPath = System.getenv("PSModulePath");
            if (TextUtils.isBlank(currentPath))
                environment.put("PSModulePath", psModPath.toString());
            else
                environment.put("PSModulePath", PathTools.joinPath(currentPath, psModPath.toString()));
        }

        // DDI.ImportDir.Path is set only for a non-empty path, while the alias is always added.
        if (importDir.getPath() != null && importDir.getPath().length() > 0) {
            environment.put("DDI.ImportDir.Path", importDir.getPath());
        }

        environment.put("DDI.ImportDir.Alias", importDir.getAlias());

        if (tempFolder != null)
            config.put("tempFolder", tempFolder);

        try (PowerShell powerShell = PowerShell.openSession(
                powerShellExe,
                new File(importDir.getPath()),
                environment, loggerPrefix)) {

            PowerShellResponse response = null;

            if (config.size() > 0) {
                powerShell.configuration(config);
            }

            powerShell.setEnvironment(environment);

            // scriptfile takes precedence: inline scriptsource is used only when no file is given,
            // and parameters are passed only when non-blank. With neither source, the IOException
            // is caught below and logged.
            if (!TextUtils.isBlank(scriptPath)) {
                if (logger.isInfoEnabled())
                    logger.info("Executing PowerShell script " + scriptPath);

                if (!TextUtils.isBlank(scriptParameters))
                    response = powerShell.executeScript(scriptPath, scriptParameters);

                else
                    response = powerShell.executeScript(scriptPath);
            }

            else if (TextUtils.isBlank(scriptContents) == false) {
                if (logger.isInfoEnabled())
                    logger.info("Executing PowerShell script from config");

                // The inline source is fed through a reader that try-with-resources closes once
                // the script has run.
                try (BufferedReader reader = new BufferedReader(new StringReader(scriptContents))) {
                    if (!TextUtils.isBlank(scriptParameters))
                        response = powerShell.executeScript(reader, scriptParameters);
                    else
                        response = powerShell.executeScript(reader);
                }
            } else {
                throw new IOException("Unknown PowerShell script source. ScriptFile/ScriptContents are empty");
            }


            // Timeout is checked before error, so a timed-out run is reported as a timeout. Exit
            // code and output are logged only when info logging is enabled.
            if (response.isTimeout()) {
                if (logger.isErrorEnabled())
                    logger.error("Timeout running PowerShell script (" + maxWait + ")");
            } else if (response.isError()) {
                if (logger.isErrorEnabled())
                    logger.error("Error running PowerShell script: " + response.getCommandOutput());
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("Finished executing PowerShell script");

                    if (response.getExitCode() != null)
                        logger.info("Exit-Code: " + String.valueOf(response.getExitCode()));

                    if (response.getCommandOutput() != null)
                        logger.info("Output: " + response.getCommandOutput());
                }
            }
        } catch (PowerShellNotAvailableException ex) {
            if (logger.isErrorEnabled())
                logger.error("Cannot find PowerShell on system: ", ex);
        } catch (Exception ex) {
            if (logger.isErrorEnabled())
                logger.error("Error executing PowerShell script: ", ex);
        }
        return true;
    }
}
