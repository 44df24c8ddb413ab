/*
 * Processes files matching a configurable extension pattern (default *.pdf) in an import directory
 * against a pattern file, then archives each one or moves it to an error folder. execute reads the
 * action's parameters, builds a Profile from its boolean flags and hands each file with exclusive
 * access to a Processor. A file still present after processing is moved into a year-month archive
 * subfolder; a failing file goes to the profile's error directory. Nothing is processed unless a
 * patternfile parameter is set, and the processor's temp directory is cleaned up once it exists.
 */
package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.cold.PatternFile;
import eu.fenvatia.ftp4elo.activeimport.cold.Processor;
import eu.fenvatia.ftp4elo.activeimport.cold.Profile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.BadSecurityHandlerException;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;
import org.apache.pdfbox.util.PDFTextStripper;

public class PDFAnalyzerAction extends ActionBase {

    /**
     * Set by destroy; execute checks it before each file, so a running batch stops between files
     * rather than inside one.
     */
    private boolean shutdownFlag = false;

    public void destroy() {
        shutdownFlag = true;
    }

    /**
     * Dumps the text of a PDF to standard output one page at a time. An encrypted document needs a
     * non-empty password parameter and content-extraction permission, otherwise an IOException is
     * raised; the finally block closes the document whether or not extraction succeeds.
     */
    private void executeOnFile(File file, ImportAction action) throws FileNotFoundException, IOException, BadSecurityHandlerException, CryptographyException {
        PDDocument doc = null;
        String pdfPassword = action.getString("password");

        try {
            doc = PDDocument.load(file);

            if (doc.isEncrypted()) {
                if (pdfPassword == null || pdfPassword.length() <= 0)
                    throw new IOException("PDF seems to be protected by a password. Provide it to me");

                StandardDecryptionMaterial sdm = new StandardDecryptionMaterial(pdfPassword);
                doc.openProtection(sdm);
                AccessPermission ap = doc.getCurrentAccessPermission();
                if (!ap.canExtractContent())
                    throw new IOException("You do not have permission to extract text");
            }

            PDFTextStripper stripper = new PDFTextStripper();
            // PDFTextStripper page numbers start at 1, so loop index i selects page i + 1 as both
            // start and end, e.g. i = 0 extracts only page 1.
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                PrintWriter writer = new PrintWriter(bos);
                stripper.setStartPage(i + 1);
                stripper.setEndPage(i + 1);
                stripper.writeText(doc, writer);
                writer.flush();
                // The bytes are decoded with the platform default charset, the same one the
                // PrintWriter used to encode them; pages with no text print nothing.
                String fulltext = new String(bos.toByteArray());
                if (fulltext.length() > 0)
                    System.out.println(fulltext);
                bos.close();
                writer.close();
            }

        } finally {
            if (doc != null)
                doc.close();
        }
    }

    /**
     * Standalone entry point: builds an ImportAction with a pattern file and an ImportDir by hand
     * and calls execute on them.
     */
    public static void main(String[] args) {
        ImportAction action = new ImportAction();
        action.parameters().put("patternfile", "E:\\Testdaten\\COLD\\Patterns_Lieferschein.xml");
        ImportDir dir = new ImportDir();
        dir.setPath("E:\\TestDaten\\COLD");
        PDFAnalyzerAction aa = new PDFAnalyzerAction();
        aa.execute(dir, action);
    }

    /**
     * Returns false on every path, including an early stop through destroy; results show only in
     * the log and in where the files end up.
     */
    @Override
    public boolean execute(ImportDir importDir, ImportAction action) {
        initLogger(importDir);
        boolean ret = false;
        String extensions = "*.pdf";
        String outputDir = null;

        // Each flag is false when its parameter is absent and is copied onto the Profile below.
        boolean exportMetadata = super.getBool(action, "exportmetadata", false);
        boolean exportTextFiles = super.getBool(action, "exporttextfiles", false);
        boolean clipPages = super.getBool(action, "clippages", false);
        boolean unclipPages = super.getBool(action, "unclippages", false);
        boolean convertToPDFA = super.getBool(action, "usepdfabmode", false);

        String spatternFile = null;

        if (action.hasParameter("extensions"))
            extensions = action.getString("extensions");
        if (action.hasParameter("outputdir"))
            outputDir = action.getString("outputdir");
        if (action.hasParameter("patternfile"))
            spatternFile = action.getString("patternfile");

        Processor processor = null;

        try {
            File dir = new File(importDir.getPath());
            File[] f = dir.listFiles(new ExtensionFilter(extensions, true));

            // A bare name with neither slash nor backslash is looked up in the configuration
            // directory, e.g. Patterns.xml becomes ConfigDir/Patterns.xml; a value containing a
            // separator is used as the path as given.
            if (spatternFile != null && spatternFile.length() > 0) {
                File patternFile = null;
                if (!spatternFile.contains("/") && !spatternFile.contains("\\")) {
                    patternFile = new File(ELOFtpGlobals.ConfigDir, spatternFile);
                } else {
                    patternFile = new File(spatternFile);
                }

                PatternFile pfile = PatternFile.fromFile(patternFile);
                if (logger.isInfoEnabled()) {
                    logger.info("Using pattern file "+patternFile.toString());
                }

                Profile profile = new Profile();
                if (outputDir != null && outputDir.length() > 0)
                    profile.setMasterDir(outputDir);
                else profile.setMasterDir(importDir.getPath());
                profile.mkdirs();
                profile.setWriteMetaFile(exportMetadata);
                profile.setFullText(exportTextFiles);
                profile.setClipPages(clipPages);
                profile.setUnclipPages(unclipPages);
                profile.setConvertToPDFA(convertToPDFA);

                processor = new Processor(profile, pfile);

                int index = 0;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                SimpleDateFormat sdfRename = new SimpleDateFormat("yyyyMMddHHmmss");

                for (File pdfFile : f) {
                    if (shutdownFlag) return ret;
                    if (logger.isInfoEnabled()) {
                        logger.info("Processing PDF document " + pdfFile.getName());
                    }
                    // Files that fail the exclusive-access check are skipped in this pass and left
                    // in place.
                    if (pdfFile.isFile() && FileLockChecker.checkExclusiveAccess(pdfFile, true)) {
                        try {
                            processor.processFile(pdfFile);

                            // Archiving happens only if the file still exists at its original path
                            // after processing and the profile has a non-empty archive directory.
                            if (pdfFile.isFile() && profile.getArchiveDir() != null && profile.getArchiveDir().length() > 0) {
                                GregorianCalendar gcal = (GregorianCalendar) GregorianCalendar.getInstance();
                                gcal.setTimeInMillis(pdfFile.lastModified());
                                Date lmd = gcal.getTime();
                                // The subfolder is named after the file's last-modified month in
                                // yyyy-MM form, so files are grouped by when they were last
                                // written, not when they were processed.
                                String arcDirName = sdf.format(lmd);
                                File arcDir = new File(profile.getArchiveDir(), arcDirName);
                                File arcFile = new File(arcDir, pdfFile.getName());
                                if (!arcDir.isDirectory())
                                    arcDir.mkdirs();

                                // On a name clash the last-modified timestamp becomes a prefix,
                                // then a counter is added: first stamp_name, then stamp_1_name,
                                // then stamp_2_name, until a free name is found.
                                int idx = 0;
                                while (arcFile.isFile()) {
                                    arcFile = new File(arcFile.getParentFile(),
                                            sdfRename.format(lmd)+"_"+(idx > 0 ? Integer.toString(idx) + "_" : "")+pdfFile.getName());
                                    idx++;
                                }
                                pdfFile.renameTo(arcFile);
                            }

                        } catch (Exception ex) {
                            // Any failure in processing or archiving moves the file, under its own
                            // name, into the profile's error directory.
                            logger.error("Error while analyzing PDF file: " + pdfFile.getName(), ex);
                            File errDir = new File(profile.getErrorDir());
                            File errFile = new File(errDir, pdfFile.getName());
                            if (!errDir.isDirectory())
                                errDir.mkdirs();
                            pdfFile.renameTo(errFile);
                        }
                    }
                } // End for
            }
        } catch (Exception ex) {
            // Errors outside a single file, such as loading the pattern file, end the whole run;
            // the finally block still removes the processor's temp directory if a processor was
            // created.
            logger.error("Error while executing analyzer action: ", ex);
        } finally {
            if (processor != null)
                processor.cleanupTempDir();
        }
        return ret;
    }
}
