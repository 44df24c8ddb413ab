/*
 * Writes an XML metadata file next to, or into a target directory for, each matching file under an
 * import directory. execute resolves the settings, lists candidate files through getFiles, and
 * uses the depth and extension filters to limit the walk. For each file without an existing .xml
 * or .xml.err companion, it builds an XMLMetaDocument, optionally adds extended attributes from
 * FileInfo, and adds the subdirectory names as SubDir1, SubDir2 and so on. It then saves the
 * document. Because existing companions are skipped, repeated runs only handle new files. main
 * lets the action run standalone with a context built from command-line arguments.
 */
package eu.fenvatia.ftp4elo.activeimport.file;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ActionContext;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.MessagingException;

@FileBasedAction()
public class FileMetadataInfoAction extends ActionBase {

    public void destroy() {

    }

    /**
     * Files.find counts a file directly inside inputDir as depth 1, so maxDepth limits the walk
     * from above; hasMinDepth then drops files that are too shallow.
     */
    private List<Path> getFiles(String inputDir, int minDepth, int maxDepth, String[] extensions) throws IOException {
        Path inputPath = Paths.get(inputDir);
        try (Stream<Path> found = Files.find(inputPath, maxDepth, (filePath, fileAttr) -> fileAttr.isRegularFile())) {
            return found.filter(f -> hasExtension(f, extensions) && hasMinDepth(f, inputPath, minDepth))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Depth is the number of path names in the parent beyond the search dir plus one. With search
     * dir /in, /in/a.txt has depth 1-1+1 = 1 and /in/sub/b.txt has depth 2-1+1 = 2.
     */
    private boolean hasMinDepth(Path relPath, Path searchDir, int minDepth) {
        Path pp = relPath.getParent();
        int depth = (pp.getNameCount() - searchDir.getNameCount()) + 1;
        if (depth >= minDepth) return true;
        return false;
    }

    /**
     * A null or empty list accepts every file. Each pattern is matched without regard to case
     * after a leading "*" is removed and a leading dot is ensured, so "*.PDF", ".pdf" and "pdf"
     * all become ".pdf".
     */
    private boolean hasExtension(Path path, String[] extensions) {
        boolean ret = false;
        if (extensions == null || extensions.length == 0) {
            ret = true;
        }
        else {
            String fn = path.toFile().getName().toLowerCase(), ext;
            for (int i=0; i<extensions.length; i++) {
                ext = extensions[i].toLowerCase();
                if (ext.startsWith("*")) ext = ext.substring(1);
                if (!ext.startsWith(".")) ext = "." + ext;
                if (fn.endsWith(ext)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    private XMLMetaDocument getXmlMetaDocument(File docFile) throws FileNotFoundException, MessagingException {
        XMLMetaDocument doc = new XMLMetaDocument();
        doc.setDocFile(new File[]{docFile});
        return doc;
    }

    public static void main(String[] args) {
        ActionContext ctx = ActionContext.fromArgs(args);
        FileMetadataInfoAction fmia = new FileMetadataInfoAction();
        fmia.execute(ctx.getImportDir(), ctx.getImportAction());
    }

    @Override
    public boolean execute(ImportDir importDir, ImportAction action) {
        this.initLogger(importDir);
        boolean ret = false;
        String extensions = this.getString(action, "extensions", null);
        String[] extensionsArray = null;
        String metadataExtension = ".xml";
        String metadataExtensionErr = metadataExtension + ".err";
        String logExtension = ".log";
        String errExtension = ".err";

        if (extensions != null && extensions.length() > 0) {
            // A list containing "|" is split on "|"; otherwise it is split on ";". For example,
            // "pdf;tif" gives two extensions.
            extensionsArray = extensions.split(extensions.contains("|") ? "\\|" : ";");
        }

        File dir = new File(importDir.getPath());
        String sextractExtendedInformation = this.getString(action, "extractextendedinfo", null);
        String stargetDir = this.getString(action, "targetdir", null);
        int maxDepth = this.getInteger(action, "maxdepth", 1);
        int minDepth = this.getInteger(action, "mindepth",1);

        boolean useGuidFileName = false;
        boolean extractExtendedInfo = false;
        if (sextractExtendedInformation != null && sextractExtendedInformation.equalsIgnoreCase("true")) extractExtendedInfo = true;
        File targetDir = null;

        if (stargetDir != null && stargetDir.length() > 0) {
            targetDir = new File(stargetDir);
            // A relative target is resolved under the import directory using only its last name
            // component and is created if missing; if creation fails, the action stops and returns
            // false.
            if (!targetDir.isAbsolute()) {
                targetDir = new File(dir, targetDir.getName());
                if (!targetDir.isDirectory()) {
                    boolean mkDirSucc = targetDir.mkdirs();
                    if (!mkDirSucc) {
                        if (logger.isErrorEnabled()) {
                            logger.error("Cannot find/create target directory: " + targetDir.getPath());
                            logger.warn("File meta info action cannot continue");
                        }
                        return false;
                    }
                }
            }
        }

        try {
            Path inputPath = Paths.get(importDir.getPath());
            // ret turns true only after the listing succeeds, so an exception from getFiles leaves
            // the result false.
            List<Path> fileList = this.getFiles(importDir.getPath(), minDepth, maxDepth, extensionsArray);
            ret = true;
            for (Path path : fileList) {
                File file = path.toFile();
                String fileName = file.getName();
                ArrayList<String> subDirNames = new ArrayList();
                // Collects the directory names between the import root and the file. With root /in
                // and file /in/a/b/doc.pdf, indices 1 and 2 give [a, b].
                for (int i=inputPath.getNameCount();i < path.getNameCount() - 1; i++) {
                    subDirNames.add(path.getName(i).toFile().getName());
                }

                // Files that are themselves metadata, log or error outputs are never treated as
                // input.
                if (!fileName.toLowerCase().endsWith(metadataExtension)
                    && !fileName.toLowerCase().endsWith(logExtension)
                    && !fileName.toLowerCase().endsWith(errExtension)) {
                    String outFilePrefix = "";
                    if (useGuidFileName) {
                        UUID uuid = UUID.randomUUID();
                        outFilePrefix = uuid.toString() + "_";
                    }
                    if (subDirNames.size() > 0) {
                        // Subdirectory names go into the output name so that files with equal
                        // names from different folders do not collide in a shared target
                        // directory; for example, /in/a/b/doc.pdf gives a_b_doc.pdf.xml.
                        outFilePrefix = String.join("_", subDirNames) + "_";
                    }
                    File metadataFile = new File(targetDir == null ? file.getParentFile() : targetDir, outFilePrefix + fileName + metadataExtension);
                    File metadataFileErr = new File(targetDir == null ? file.getParentFile() : targetDir, outFilePrefix + fileName + metadataExtensionErr);

                    // Either companion file marks the input as already handled, so it is not
                    // processed again.
                    if (!metadataFile.isFile() && !metadataFileErr.isFile()) {
                        if (logger.isInfoEnabled()) logger.info("Processing input file " + fileName + "...");

                        try {
                            XMLMetaDocument metaDoc = this.getXmlMetaDocument(file);
                            if (extractExtendedInfo) {
                                FileInfo fileInfo = FileInfo.getImpl(file);
                                HashMap<String, Object> hmData = fileInfo.getFileInfo(file);
                                // Only non-null values are copied, each converted to its string
                                // form.
                                for (Map.Entry<String, Object> entry : hmData.entrySet()) {
                                    if (entry.getValue() != null) metaDoc.metadata().put(entry.getKey(), entry.getValue().toString());
                                }
                            }
                            for (int i=0;i < subDirNames.size();i++) {
                                // SubDir keys are numbered from 1 in order from the root downward.
                                metaDoc.metadata().put("SubDir" + (i + 1), subDirNames.get(i));
                            }
                            metaDoc.saveTo(metadataFile);
                        } catch (Exception ex1) {
                            if (logger.isErrorEnabled())
                                logger.error("Error while getting information for " + fileName + ": ", ex1);
                            // One failed file makes the overall result false, but the loop
                            // continues with the remaining files.
                            ret = false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            if (logger.isErrorEnabled())
                logger.error("Error getting file list for path: " + importDir.getPath() + " --> ", ex);
        }
        return ret;
    }
}
