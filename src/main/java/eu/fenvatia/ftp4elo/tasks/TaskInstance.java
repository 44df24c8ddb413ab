/*
 * Runs one scheduled item on its own thread and reports back to the runner that started it. run()
 * dispatches on the item's type: import directories are handed to ImportDirThreadImpl, while task
 * items go through runTaskItem. runTaskItem may open a per-run log file, then launches a script or
 * program chosen by file extension, then pushes each mapped backup source to its rsync target.
 * Messages pass through writeInfo and writeError, which echo to the log file when one is open and
 * to the class logger; writeError also counts errors. After either path the item's last finish
 * time is set and the runner, when present, is notified with this instance.
 */
package eu.fenvatia.ftp4elo.tasks;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpEnvironment;
import eu.fenvatia.ftp4elo.activeimport.ExecHelper;
import eu.fenvatia.ftp4elo.activeimport.ExecResult;
import eu.fenvatia.ftp4elo.activeimport.ExecSettings;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirThreadImpl;
import eu.fenvatia.ftp4elo.activeimport.backup.RsyncSettings;
import eu.fenvatia.ftp4elo.activeimport.backup.RsyncWrapper;
import eu.fenvatia.ftp4elo.backup.BackupTarget;
import eu.fenvatia.ftp4elo.backup.BackupTargetMapping;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.types.Commandline;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance handles exactly one item, passed in at construction together with the runner to
 * notify when done.
 */
public class TaskInstance extends Thread {
    
    protected static Logger log = LoggerFactory.getLogger(TaskInstance.class);
    
    private final TaskItemBase parentItem;
    private final TaskRunner parentRunner;
    /**
     * Incremented only by writeError and reported in the summary that runTaskItem writes at the
     * end.
     */
    private int errorCount = 0;
    private int warningCount = 0;
    /**
     * Set only while runTaskItem runs with a log file configured and closed in its finally block.
     * While null, messages go only to the logger.
     */
    private PrintWriter writer = null;
    private String statusText;
    /**
     * True from the start of run() until its last statement, so callers can poll progress through
     * isRunning().
     */
    private boolean running = false;
    
    public TaskInstance(TaskItemBase parentItem, TaskRunner parentRunner) {
        this.parentItem = parentItem;
        this.parentRunner = parentRunner;
    }
    
    /**
     * Besides printing, this bumps errorCount so the closing summary reflects every reported
     * failure.
     */
    private void writeError(String msg) {
        if (this.writer != null) {
            this.writer.println(msg);
        }
        errorCount++;
        if (log.isErrorEnabled()) {
            log.error(msg);
        }
    }
    
    private void writeInfo(String msg) {
        if (this.writer != null) {
            this.writer.println(msg);
        }
        log.info(msg);
    }
    
    public int getErrorCount() {
        return errorCount;
    }
    
    public int getWarningCount() {
        return warningCount;
    }
    
    public String getStatusText() {
        return statusText;
    }
    
    public TaskItemBase getParentItem() {
        return parentItem;
    }
    
    public TaskRunner getParentRunner() {
        return parentRunner;
    }
    
    // Extracts the host part between "://" and the next "/" of a URL
    private String getHostName(String url) {
        String ret = null;
        int idx = url.indexOf("://");
        
        if (idx != -1) {
            int idx2 = url.indexOf("/", idx+3);
            if (idx2 == -1) {
                idx2 = url.length();
            }
            
            if (idx2 != -1) {
                ret = url.substring(idx+3, idx2);
            }
        }
        
        return ret;
    }
    
    @Override
    public void run() {
        this.running = true;
        // An item that is neither a TaskItem nor an ImportDir only toggles the running flag and is
        // not reported to the runner.
        if (this.parentItem instanceof TaskItem) {
            runTaskItem((TaskItem) parentItem);
        } else if (this.parentItem instanceof ImportDir) {
            ImportDir idir = (ImportDir)this.parentItem;
            try {
                ImportDirThreadImpl.runActions(idir);
            } catch (Exception ex) {
                if (log.isErrorEnabled()) {
                    log.error("ImportDirThread::runActions() error occured: ", ex);
                }
            } finally {
                // The finish time is stamped before notifying, so the runner sees the updated
                // time. Without a runner neither step happens.
                if (this.parentRunner != null) {
                    this.parentItem.setLastFinishTime(new Date());
                    this.parentRunner.notifyFinished(this);
                }            
            }    
        }
        this.running = false;
    }
    
    public boolean isRunning() {
        return this.running;
    }
    
    private void runTaskItem(TaskItem ti) {
        ELOFtpConfig config = ELOFtpConfig.getSingleton();
        try {
            // A null or empty log name means messages reach only the logger, and the rsync wrapper
            // gets no log writer.
            boolean hasLogFile = ti.getLogFileName() != null && ti.getLogFileName().length() > 0;
            // Init
            if (hasLogFile) {
                HashMap<String, String> replacements = new HashMap<String, String>();
                
                Date now = new Date();
                GregorianCalendar gcal = new GregorianCalendar();
                gcal.setTime(now);
                String logFileName = ti.getLogFileName();
                // Placeholders in the configured name are filled from the current time. MONTH is
                // zero-based, so a raw value of 2 becomes "3" and is padded to "03".
                replacements.put("#yyyy", Integer.toString(gcal.get(GregorianCalendar.YEAR)));
                replacements.put("#MM", ExpressionUtils.padLeft(Integer.toString(gcal.get(GregorianCalendar.MONTH) + 1), "0", 2));
                replacements.put("#dd", ExpressionUtils.padLeft(Integer.toString(gcal.get(GregorianCalendar.DAY_OF_MONTH)), "0", 2));
                replacements.put("#hh", ExpressionUtils.padLeft(Integer.toString(gcal.get(GregorianCalendar.HOUR_OF_DAY)), "0", 2));
                replacements.put("#mm", ExpressionUtils.padLeft(Integer.toString(gcal.get(GregorianCalendar.MINUTE)), "0", 2));
                replacements.put("#ss", ExpressionUtils.padLeft(Integer.toString(gcal.get(GregorianCalendar.SECOND)), "0", 2));
                
                
                for (Map.Entry<String, String> entry : replacements.entrySet()) {
                     // replaceAll treats each key as a regular expression. The keys hold no
                     // special characters and matching is case-sensitive, so "#MM" (month) and
                     // "#mm" (minute) stay distinct whatever the map's iteration order.
                     logFileName = logFileName.replaceAll(entry.getKey(), entry.getValue());
                }

                File logFile = new File(logFileName);
                // Relative names resolve under the environment's log directory. Missing parent
                // directories are created so the writer can open the file.
                if (!logFile.isAbsolute()) {
                    logFile = new File(ELOFtpEnvironment.getSingleton().getLogDir(), logFileName);
                }
                logFile.getAbsoluteFile().getParentFile().mkdirs();
                
                // The file is appended to when it already exists and created otherwise. Auto-flush
                // pushes each println out at once.
                this.writer = new PrintWriter(new FileWriter(logFile, logFile.isFile()), true);
            }
            
            writeInfo("Starting execution of task " + ti.getName() + " at " + (new Date()).toString());

            if (ti.getExeFileName() != null && ti.getExeFileName().length() > 0) {
                writeInfo("Starting execution of program/script...");
                writeInfo("----------------------------------------------");
                writeInfo("");
                writeInfo("EXE/Script-FileName: " + ti.getExeFileName());
                writeInfo("Arguments: " + ti.getArguments());

                // The extension is matched case-insensitively to choose how the file is run.
                String fn = ti.getExeFileName().toLowerCase();
                if (fn.endsWith(".js")) {
                    // Ant's Commandline splits the argument string into tokens, honouring quotes,
                    // before they are passed to the script instance.
                    String[] cmdArgs = Commandline.translateCommandline(ti.getArguments());
                    try {
                        ScriptInstance si = new ScriptInstance(this.writer, ti.getExeFileName(), cmdArgs);
                        si.run();
                    } catch (Exception ex) {
                        writeError("Error running script: " + ex.getMessage());
                    }
                } else if (fn.endsWith(".vbs") || fn.endsWith(".wsh")) {
                    ExecSettings settings = new ExecSettings();
                    
                    // .vbs and .wsh files run through cscript.exe with its logo suppressed. The
                    // script path is quoted, but the arguments are appended exactly as configured.
                    String cmd = "\"cscript.exe\" //nologo \"" + ti.getExeFileName() + "\"";
                    if (ti.getArguments() != null && ti.getArguments().length() > 0) {
                        cmd += " " + ti.getArguments();
                    }
                    settings.setWriter(this.writer);
                    settings.setCmd(cmd);
                    if (ti.getWorkingDir() != null && ti.getWorkingDir().length() > 0) {
                        settings.setWorkingDirectory(new File(ti.getWorkingDir()));
                    }
                    ExecResult res = ExecHelper.execCommand(settings);
                    // Only exit code 0 counts as success. Any other code adds one error.
                    if (res.getExitCode() == 0) {
                        writeInfo("Script execution successful. Exit code := " + res.getExitCode());
                    } else {
                        writeError("Script execution wrong exit code. Exit code := " + res.getExitCode());
                    }
                } else if (fn.endsWith(".php")) {
                    writeError("Error executing PHP file: not implemented");
                } else if (fn.endsWith(".ps1")) {
                    writeError("Error executing PS1 file: not implemented");
                } else {
                    ExecSettings settings = new ExecSettings();
                    
                    // Any other extension is launched directly as a program, with the same
                    // quoting, argument and working-directory handling as the cscript case.
                    String cmd = "\"" + ti.getExeFileName() + "\"";
                    if (ti.getArguments() != null && ti.getArguments().length() > 0) {
                        cmd += " " + ti.getArguments();
                    }
                    settings.setWriter(this.writer);
                    settings.setCmd(cmd);
                    if (ti.getWorkingDir() != null && ti.getWorkingDir().length() > 0) {
                        settings.setWorkingDirectory(new File(ti.getWorkingDir()));
                    }
                    ExecResult res = ExecHelper.execCommand(settings);
                    if (res.getExitCode() == 0) {
                        writeInfo("Program execution successful. Exit code := " + res.getExitCode());
                    } else {
                        writeError("Program execution wrong exit code. Exit code := " + res.getExitCode());
                    }
                }
            }
        
            if (!ti.getBackupTargets().isEmpty()) {
                for (BackupTargetMapping mapping :ti.getBackupTargets()) {
                    // Each mapping names a backup target by id in the global config. Unknown ids
                    // are reported as errors and skipped rather than aborting the task.
                    BackupTarget backupTarget = config.getBackupTargets().getById(mapping.getBackupTargetId());
                    if (backupTarget != null) {
                        File keyFile = null;
                        // A key file is exported only when the target holds a non-empty private
                        // key. Otherwise the settings carry no key file name.
                        if (backupTarget.getPrivateKey() != null && backupTarget.getPrivateKey().length > 0) {
                            keyFile = backupTarget.exportKeyFile();
                        }
                        
                        RsyncSettings settings = new RsyncSettings();
                        RsyncWrapper wrapper = new RsyncWrapper(settings);

                        settings.setUserName(backupTarget.getUserName());
                        // Strict host key checking is always on. The host comes from the server
                        // URL, so a URL without "://" leaves the host name null.
                        settings.setStrictHostKeyCheck(true);
                        settings.setHostName(getHostName(backupTarget.getServerURL()));

                        writeInfo("Preparing Rsync backup target.");
                        writeInfo("----------------------------------------------");
                        writeInfo("");
                        writeInfo("Host-Name: " + settings.getHostName());
                        writeInfo("User-Name: " + settings.getUserName());
                        writeInfo("----------------------------------------------");
                        writeInfo("");
                        
                        if (keyFile != null) {
                            settings.setKeyFileName(keyFile.getPath());
                        }
                        
                        if (hasLogFile) {
                            settings.setLogWriter(this.writer);
                        }
                        
                        // Source directories are stored one per line. Each is trimmed before use,
                        // so trailing carriage returns and blank lines are ignored.
                        String[] sourceDirs = mapping.getSourceDirectories().split("\n");
                        
                        for (String sourceDir : sourceDirs) {
                            if (sourceDir.trim().length() <= 0) {
                                continue;
                            }
                            writeInfo("Starting RSync operation at " + (new Date()).toString());
                            writeInfo("----------------------------------------------");
                            writeInfo("Source-Dir: " + sourceDir.trim());
                            writeInfo("Dest-Dir: " + mapping.getDestinationDirectory());
                            writeInfo("Host-Name: " + settings.getHostName());
                            writeInfo("User-Name: " + settings.getUserName());
                            writeInfo("----------------------------------------------");
                            writeInfo("");

                            // A failing sync is counted and logged, and the loop moves on to the
                            // next source directory of the same mapping.
                            try {
                                wrapper.syncDir(sourceDir.trim(), mapping.getDestinationDirectory());
                                writeInfo("");
                                writeInfo("----------------------------------------------");
                                writeInfo("Finished operation at " + (new Date()).toString());
                            } catch (Exception ex) {
                                writeError("RSync error: " + ex.getMessage());
                            }
                        }
                    } else {
                        writeError("Ignoring backup target mapping: backup target with id " +
                                    mapping.getBackupTargetId() + " not found");
                    }
                }
            }
        } catch (Exception ex) {
            writeError("General error while executing task: " + ex.getMessage());
        } finally {
            writeInfo("");
            writeInfo("Task execution finished at " + (new Date()).toString());
            writeInfo("");
            writeInfo("Errors:   " + errorCount);
            writeInfo("Warnings: " + warningCount);

            // The summary above is written before closing, so it lands in the log file.
            if (this.writer != null) {
                this.writer.close();
            }
        }
        
        // Notification comes after the writer is closed, so the log file is complete by the time
        // the runner learns the task ended.
        if (this.parentRunner != null) {
            this.parentItem.setLastFinishTime(new Date());
            this.parentRunner.notifyFinished(this);
        }
    }
    
}
