/*
 * Runs an external program configured by an import action, either once for the whole import
 * directory or once per matching file. execute reads the parameters, builds an environment from
 * the global compiled variables plus DDI.* entries for the home, config, log and import
 * directories, and picks the mode by whether the arguments contain $filename. In per-file mode
 * each file matched by the action's filters is checked for exclusive access, passed to the
 * program, optionally deleted on success, renamed with an error suffix on failure, and then handed
 * to the action's sub-actions. destroy ends the file loop before the next file.
 */
package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class RunProgramAction extends ActionBase {

    /**
     * Set by destroy and checked at the top of each file iteration; it has no effect on the single
     * direct run.
     */
    private boolean shutdownFlag = false;

    public void destroy() {
        shutdownFlag = true;
    }

    /**
     * Delegates to the one-argument FileLockChecker variant, used by the per-file loop below.
     */
    @Override
    public boolean checkExclusiveAccess(File f) {
        return FileLockChecker.checkExclusiveAccess(f);
    }
    /* (非 Javadoc)
     * @see eu.fenvatia.ftp4elo.activeimport.Action#execute(eu.fenvatia.ftp4elo.activeimport.ImportDir, eu.fenvatia.ftp4elo.activeimport.ImportAction)
     */
    @Override
    public boolean execute(ImportDir importDir, ImportAction action) {
        initLogger(importDir);

        // execute returns true on every path, so callers cannot tell from the result whether the
        // program succeeded.
        final boolean ret = true;
        String filter = action.getString("filter");
        String binPath = action.getString("binarypath");
        String arguments = action.getString("arguments");
        String sResultCode = action.getString("resultcode");
        String sDeleteSucc = action.getString("deleteonsuccess");
        String sErrSuffix = action.getString("errsuffix");
        String sTimeout = action.getString("timeout");

        File dir = new File(importDir.getPath());
        // timeout stays -1 and the expected exit code stays 0 when their parameters are missing or
        // empty; a non-numeric value throws NumberFormatException out of execute.
        int timeout = -1;
        int resultCode = 0;

        if (sTimeout != null && sTimeout.length() > 0)
            timeout = Integer.parseInt(sTimeout);

        if (sResultCode != null && sResultCode.length() > 0)
            resultCode = Integer.parseInt(sResultCode);

        if (action.hasParameter("extensions"))
            filter = action.getString("extensions");

        // A filter of exactly ? in any case skips all work and returns true at once.
        if (filter != null && filter.compareToIgnoreCase("?") == 0) {
            if (logger.isDebugEnabled())
                logger.debug("Special loopback action for next import action. Skipping ...");
            return true;
        }
        Map<String, String> environment = ELOFtpGlobals.Environment.getCompiledVariables(true).toStringMap();

        if (ELOFtpGlobals.HomeDir != null)
            environment.put("DDI.HomeDir", ELOFtpGlobals.HomeDir.toString());
        if (ELOFtpGlobals.ConfigDir != null)
            environment.put("DDI.ConfigDir", ELOFtpGlobals.ConfigDir.toString());
        if (ELOFtpGlobals.LogDir != null)
            environment.put("DDI.LogDir", ELOFtpGlobals.LogDir.toString());

        if (importDir.getPath() != null && importDir.getPath().length() > 0)
            environment.put("DDI.ImportDir.Path", importDir.getPath());

        environment.put("DDI.ImportDir.Alias", importDir.getAlias());

        if (arguments != null && arguments.contains("$filename")) {

            // The error suffix always ends up starting with a dot: a missing or empty value
            // becomes .err, and bad becomes .bad.
            if (sErrSuffix == null || sErrSuffix.length() == 0)
                sErrSuffix = ".err";
            if (!sErrSuffix.startsWith(".")) {
                sErrSuffix = "." + sErrSuffix;
            }

            final ImportFilter[] filters;
            final boolean includeFilter = (filter != null && filter.length() > 0);

            // One slot per configured filter plus one more for the filter parameter when it is
            // non-empty; e.g. two configured filters and *.txt give three slots, with *.txt placed
            // last and flagged to run both the program and sub-actions.
            filters = new ImportFilter[action.filters().size() +
                    (includeFilter ? 1 : 0)];

            action.filters().toArray(filters);

            if (includeFilter) {
                ImportFilter ifilter = new ImportFilter();
                ifilter.setFlags("runsubactions|runaction");
                ifilter.setFileName(filter);
                filters[filters.length-1] = ifilter;
            }

            // extensions[i] holds the file name pattern of filters[i], so the index checkFilter
            // returns selects the matching ImportFilter; -1 means no filter matched and the file
            // is left alone.
            String[] extensions = new String[0];
            int filterIndex = 0;
            if (filters.length > 0) {
                extensions = new String[filters.length];
                for (ImportFilter ifilter : filters) {
                    extensions[filterIndex++] = ifilter.getFileName();
                }
            }

            boolean deleteOnSucc = false;
            // Only the exact lowercase string true enables deletion.
            if (sDeleteSucc != null && sDeleteSucc.compareTo("true") == 0)
                deleteOnSucc = true;

            File[] f = dir.listFiles();
            for (File file : f) {
                if (shutdownFlag) break;

                filterIndex = ExtensionFilter
                        .checkFilter(dir, file.getName(),
                                extensions, true);

                if (filterIndex != -1) {
                    ImportFilter currentFilter = filters[filterIndex];

                    try {
                        if (logger.isInfoEnabled())
                            logger.info("Processing file " + file.getPath());

                        if (!checkExclusiveAccess(file)) {
                            if (logger.isInfoEnabled())
                                logger.info("No exclusive file access on " + file.getPath() + ". Skipping.");
                            continue;
                        }

                        String command = null;
                        String runArgs = null;
                        boolean actionSuccess = false;

                        if (currentFilter.supportsFlag("runaction")) {
                            // Backslashes in the path are doubled first because replaceAll treats
                            // a backslash in a replacement as an escape, e.g. C:\in\a.txt becomes
                            // C:\\in\\a.txt as the replacement and is inserted as C:\in\a.txt; the
                            // $ in the pattern is escaped so it matches literally.
                            runArgs = arguments.replaceAll("\\$filename", file.getPath().replaceAll("\\\\", "\\\\\\\\"));
                            command = binPath + " " + runArgs;

                            if (logger.isInfoEnabled()) {
                                logger.info("Running program " + binPath);
                                logger.info("Arguments --> " + runArgs);
                            }

                            // The program runs with the import directory as working directory and
                            // the built environment; success means the exit code equals the
                            // resultcode parameter, 0 by default.
                            ExecResult execResult = ExecHelper.execCommand(command, null, dir, timeout, environment);

                            if (execResult.getExitCode() == resultCode) {
                                actionSuccess = true;
                                if (logger.isInfoEnabled())
                                    logger.info("Execution of program successful. ResultCode --> " + execResult.getExitCode());

                            } else {
                                if (logger.isErrorEnabled())
                                    logger.error("Execution of program failed. ResultCode --> " + execResult.getExitCode());
                                // On a non-matching exit code the file is renamed to its name plus
                                // the suffix, e.g. a.txt to a.txt.err, and is not deleted.
                                if (sErrSuffix.length() > 0) {
                                    File errFile = new File(file.getParent(), file.getName() + sErrSuffix);
                                    logger.info("Renaming file to " + errFile.getPath());
                                    file.renameTo(errFile);
                                }
                            }
                        } else
                            actionSuccess = true;

                        // A file matched by a filter without the runaction flag counts as a
                        // success, so it can still be deleted.
                        if (deleteOnSucc && actionSuccess) {
                            final boolean result = file.delete();
                            if (logger.isInfoEnabled()) {
                                logger.info("Preparing to delete input file. Result --> " + result);
                            }
                        }

                        // Each sub-action class is loaded by name, created through its public
                        // no-argument constructor and run on the same import directory; this
                        // happens whenever the filter has runsubactions, whatever the program's
                        // exit code and even after the file was deleted or renamed.
                        if (action.getSubActions().size() > 0 && currentFilter.supportsFlag("runsubactions")) {
                            for (ImportAction subAction : action.getSubActions()) {
                                Class<?> clazz = Class.forName(subAction.getClassName());
                                Object objInstance = clazz.getConstructor().newInstance();
                                Action executer = (Action) objInstance;
                                executer.execute(importDir, subAction);
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception for one file, including reflection failures in
                        // sub-actions, renames that file with the suffix plus the current epoch
                        // milliseconds, and the loop goes on with the next file.
                        if (logger.isErrorEnabled())
                            logger.error(RunProgramAction.class.getSimpleName() + "::execute() error occured: ", ex);
                        if (sErrSuffix.length() > 0) {
                            Date dat = new Date();
                            // per-file suffix, so timestamps don't pile up across failed files
                            String errSuffix = sErrSuffix + dat.getTime();
                            File errFile = new File(file.getParent(), file.getName() + errSuffix);
                            if (logger.isInfoEnabled()) {
                                logger.info("Renaming file to " + errFile.getPath());
                            }
                            file.renameTo(errFile);
                        }
                    }
                } // end if(filterIndex != -1)
            } // end for
        } else {
            // Without $filename the program runs once with the arguments unchanged, the logger is
            // passed to the call, and no file is deleted or renamed whatever the exit code.
            String command = null;
            String runArgs = arguments;

            command = binPath + " " + runArgs;

            if (logger.isInfoEnabled()) {
                logger.info("Running program directly. No $filename specified in arguments");
                logger.info("Running program " + binPath);
                logger.info("Arguments --> " + runArgs);
            }
            try {
                ExecResult execResult = ExecHelper.execCommand(command, null, dir, timeout, environment, logger);
                if (execResult.getExitCode() == resultCode) {
                    if (logger.isInfoEnabled())
                        logger.info("Execution of program successful. ResultCode --> " + execResult.getExitCode());
                } else {
                    if (logger.isErrorEnabled())
                        logger.error("Execution of program failed. ResultCode --> " + execResult.getExitCode());
                }

            } catch (Exception ex) {
                if (logger.isErrorEnabled())
                    logger.error(RunProgramAction.class.getSimpleName() + "::execute() error occured: ", ex);
            }
        }

        return ret;
    }
}
