/*
 * Deletes or moves aged files from an import directory, selected by extension, and can descend
 * into subdirectories. execute reads the action settings and hands them to executeInternal, which
 * selects files by extension and age. It skips files FileLockChecker reports as held and deletes
 * each remaining file, or moves it when a backup directory is set. It then repeats the same pass
 * for each subdirectory when recursion is enabled. A warning summarises how many files at each
 * directory level were left because they were locked.
 */
package eu.fenvatia.ftp4elo.activeimport.file;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.FileLockChecker;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

@FileBasedAction()
public class FileCleanupAction extends ActionBase {
    public void destroy() {

    }

    /**
     * Runs one directory level and calls itself for subdirectories; each call keeps its own
     * locked-file counter, so the summary warning is per directory.
     */
    private void executeInternal(String searchExtension, File targetDir, File backupDir, int days, boolean recursive, boolean keepBackupFiles, ImportDir importDir) {
        this.initLogger(importDir);
        // A days value of -1 is the "not configured" default from execute, and an empty extension
        // would select nothing meaningful, so either one aborts the whole action with a warning.
        if (days != -1 && searchExtension.length() > 0) {
            File[] matchingFiles = targetDir.listFiles(new ExtensionFilter(searchExtension, true));
            // The cast to long comes before the multiplication, so large day counts do not
            // overflow int; for example, 7 days gives 604,800,000 ms.
            long offsetMillis = ((long) days) * 24 * 3600 * 1000;
            long currentTime = System.currentTimeMillis();

            // Files whose last-modified time is strictly earlier than this cutoff are processed,
            // so a file modified exactly at the cutoff is kept.
            long lastModifiedCompare = currentTime - offsetMillis;
            GregorianCalendar gcal = new GregorianCalendar();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            gcal.setTimeInMillis(lastModifiedCompare);
            String compareDate = sdf.format(gcal.getTime());
            if (log.isInfoEnabled())
                log.info("Deleting files (" + searchExtension + ") older than: " + compareDate + " from search dir " +
                        targetDir.toString());
            int filesLocked = 0;
            for (File signalFile : matchingFiles) {
                if (signalFile.isFile() && signalFile.lastModified() < lastModifiedCompare) {
                    // Files that cannot be opened for exclusive access are counted as locked and
                    // left untouched, whether they would be deleted or moved.
                    if (!FileLockChecker.checkExclusiveAccess(signalFile, false, true)) {
                        filesLocked++;
                        continue;
                    }
                    gcal.setTimeInMillis(signalFile.lastModified());
                    // With no backup directory the file is deleted for good; otherwise it is
                    // moved.
                    if (backupDir == null) {
                        try {
                            Files.delete(signalFile.toPath());
                            if (log.isInfoEnabled())
                                log.info("Cleanup file " + signalFile.getName() + " (" + sdf.format(gcal.getTime()) + ") completed successfully");
                        } catch (FileSystemException fsex) {
                            // a file still used by another process counts as locked
                            if (fsex.getMessage().contains("used by") || fsex.getMessage().toLowerCase().contains("prozess")) {
                                if (log.isErrorEnabled()) log.warn("Error deleting locked file " + signalFile.getName() + ": " + fsex.getReason());
                                filesLocked++;
                            }
                            else if (log.isErrorEnabled()) log.error("Error deleting file " + signalFile.getName() + ": ", fsex);
                        } catch (IOException ex) {
                            if (log.isErrorEnabled())
                                log.error("Error deleting file due IOexception " + signalFile.getName() + ": ", ex);
                        }
                    } else {
                        try {
                            if (log.isInfoEnabled())
                                log.info("Moving file " + signalFile.getName() + " (" + sdf.format(gcal.getTime()) + ") to backup dir ...");
                            File targetFile = new File(backupDir, signalFile.getName());
                            // The backup directory is created on first use, including missing
                            // parents, so the nested backup paths built during recursion need not
                            // exist beforehand.
                            if (!backupDir.isDirectory()) backupDir.mkdirs();
                            // With keepBackupFiles set, an existing file of the same name in the
                            // backup directory wins and the source stays in place; otherwise
                            // REPLACE_EXISTING overwrites it.
                            if (keepBackupFiles && targetFile.isFile()) {
                                if (log.isWarnEnabled())
                                    log.warn("Cannot move file " + signalFile.getName() + ". Already exists on backup dir");
                            } else
                                Files.move(signalFile.toPath(), new File(backupDir, signalFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException ex) {
                            if (log.isErrorEnabled()) log.error("Error moving file " + signalFile.getName() + ": ", ex);
                        }
                    }
                }
            }
            if (filesLocked > 0 && log.isWarnEnabled()) log.warn("Cannot deleted " + filesLocked + " file(s) that are locked");

            if (recursive) {
                for (File f : targetDir.listFiles()) {
                    if (f.isDirectory()) {
                        // The backup tree mirrors the source tree: subdirectory "x" backs up into
                        // backupDir/x. When there is no backup directory, null is passed down and
                        // the subdirectory is also cleaned by deletion.
                        File subBackupDir = backupDir;
                        if (subBackupDir != null) subBackupDir = new File(backupDir, f.getName());
                        this.executeInternal(searchExtension, f, subBackupDir, days, recursive, keepBackupFiles, importDir);
                    }
                }
            }
        } else
            if (log.isWarnEnabled()) log.warn("No valid values provided for days/searchextension. Cannot carry out action.");
    }

    @Override
    public boolean execute(ImportDir importDir, ImportAction action) {
        // Setting names are the keys read from the action; the -1 and empty defaults make
        // executeInternal refuse to run when days or searchextensions are missing.
        int days = this.getInteger(action, "days", -1);
        String searchExtension = this.getString(action, "searchextensions", "");
        String sbackupDir = this.getString(action, "backupdir", "");
        boolean recursive = this.getBool(action, "recursive", false);
        boolean keepBackupFiles = this.getBool(action, "keepbackupfiles", true);

        File targetDir = new File(importDir.getPath()), backupDir = null;
        // An empty backupdir setting leaves backupDir null, which selects delete mode.
        if (sbackupDir.length() > 0) backupDir = new File(sbackupDir);
        this.executeInternal(searchExtension, targetDir, backupDir, days, recursive, keepBackupFiles, importDir);
        // Always reports success; per-file failures appear only in the log.
        return true;
    }
}
