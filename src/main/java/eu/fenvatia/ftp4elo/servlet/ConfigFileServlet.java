/*
 * Streams the configuration directory to the client as a zip download. doGet walks the directory
 * tree, keeps each regular file except the credential store file, and writes it into the zip under
 * its path relative to the directory.
 */
package eu.fenvatia.ftp4elo.servlet;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpConfigStore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers GET with a zip of the conf dir (sub-folders included), leaving out the credential store.
 */
public class ConfigFileServlet extends FTP4ELOServletBase {
    private static final long serialVersionUID = 1L;

    private final ELOFtpConfig ftpConfig;

    public ConfigFileServlet(ELOFtpConfig ftpConfig) {
        this.ftpConfig = ftpConfig;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Path confDir = ftpConfig.getConfDir().toPath();
        List<Path> files;
        // The whole file list is collected, and the walk stream closed, before any header is set.
        // An IOException while walking therefore fails before the zip response starts.
        try (Stream<Path> walk = Files.walk(confDir)) {
            // The name check ignores case and applies at every depth, so a file with the
            // credential store's name in a sub-folder is left out too.
            files = walk.filter(Files::isRegularFile)
                        .filter(p -> !p.getFileName().toString().equalsIgnoreCase(ELOFtpConfigStore.CREDENTIALS_FILE))
                        .collect(Collectors.toList());
        }
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition", "attachment; filename=\"config.zip\"");
        try (ZipOutputStream zos = new ZipOutputStream(response.getOutputStream())) {
            for (Path file : files) {
                // Zip entry names need forward slashes, so on Windows sub\a.xml becomes the entry
                // sub/a.xml.
                zos.putNextEntry(new ZipEntry(confDir.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zos);
                zos.closeEntry();
            }
        }
    }
}
