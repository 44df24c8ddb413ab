package eu.fenvatia.ftp4elo.lpr;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Just write all received data to a file.
 */
public class LPRFilePrintJobHandler implements LPRPrintJobHandler {
    /** Target directory for output files */
    private File outputDir;

    /** Constructor for an instance using specified target directory. */
    public LPRFilePrintJobHandler(File outputDir) {
        this.outputDir = outputDir;
        // Creates missing directories. The result is not checked, so a failure shows up only when
        // handleStart opens the file.
        this.outputDir.mkdirs();
    }

    /** Called when a print job starts. Synchronized, so jobs of parallel connections get names of their own. */
    public synchronized void handleStart(eu.fenvatia.ftp4elo.lpr.LPRPrintJob printJob)
        throws eu.fenvatia.ftp4elo.lpr.LPRException {
        String extension = ".bin";
        // The name is the 14-digit start time to the second (with "-n" added when a job of the same
        // second holds it), plus ".ps" for PostScript jobs and ".bin" otherwise.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date dat = new Date();

        if (printJob.isPostScript()) {
            extension = ".ps";
        }

        String fileName = sdf.format(dat) + extension;
        for (int i = 1; new File(outputDir, fileName).exists() || new File(outputDir, fileName + ".tmp").exists(); i++)
            fileName = sdf.format(dat) + "-" + i + extension;
        File outputFile = new File(outputDir, fileName);
        // Data is written under a ".tmp" name. The final name appears only when handleFinish
        // renames the file.
        File tmpFile = new File(outputDir, fileName + ".tmp");

        // Open the file output stream.
        FileOutputStream os = null;
        // Cleared first so that, if opening fails, the job holds no stream from an earlier state.
        printJob.setOutputStream(os);

        try {
            os = new FileOutputStream(tmpFile);
            printJob.setOutputStream(os);
            // handleFinish reads these two keys back, so the names must match there.
            printJob.getExtraData().put("TmpFile", tmpFile);
            printJob.getExtraData().put("OutputFile", outputFile);
        } catch (Exception ex) {
            throw new eu.fenvatia.ftp4elo.lpr.LPRException("Error opening file:", ex);
        }
    }

    /** Called for each block of data received. */
    public void handleData(eu.fenvatia.ftp4elo.lpr.LPRPrintJob printJob,
                           byte[] buffer,
                           int offset,
                           int read)
        throws eu.fenvatia.ftp4elo.lpr.LPRException {
        try {
            // Writes exactly "read" bytes starting at "offset" of the buffer.
            printJob.getOutputStream()
                    .write(buffer, offset, read);
        } catch (Exception ex) {
            throw new eu.fenvatia.ftp4elo.lpr.LPRException("IOException", ex);
        }
    }

    /** Called when a print job finish. */
    public void handleFinish(eu.fenvatia.ftp4elo.lpr.LPRPrintJob printJob) {
        try {
            printJob.getOutputStream()
                    .close();
        } catch (Exception ex) {
            // A close failure is ignored, and the delete-or-rename step still runs.
            ex.hashCode();
        }

        // Delete the temporary file if requested, otherwise rename it to the output file.
        File outputFile = (File) printJob.getExtraData().get("OutputFile");
        File tmpFile = (File) printJob.getExtraData().get("TmpFile");
        boolean deleteFiles = printJob.isDeleteFiles();

        // Deletes only when the job asks for it and the temporary file exists. In every other case
        // a rename is tried, and its result is not checked, so on failure the ".tmp" file stays.
        if (deleteFiles && tmpFile.isFile()) {
            tmpFile.delete();
        } else {
            tmpFile.renameTo(outputFile);
        }
    }
}
