package eu.fenvatia.servlet.filetransfer;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Files of one folder over HTTP, below a URL prefix: GET on a folder lists it (text, one name a
 * line, sub-folders end in '/'), GET on a file downloads it, PUT uploads the request body to a file
 * (roles dataWriter or admin). Paths outside the folder are not found.
 */
public class FileTransferServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private final String rootPath;
    private final String urlPrefix;

    /**
     * @param rootPath the folder
     * @param urlPrefix the servlet's URL path, without the trailing wildcard
     */
    public FileTransferServlet(String rootPath, String urlPrefix) {
        this.rootPath = rootPath;
        this.urlPrefix = urlPrefix;
    }

    /** @return the file the request names, or null when there is none or it lies outside the folder */
    private Path resolve(HttpServletRequest request) {
        if (rootPath == null || rootPath.isEmpty()) {
            return null;
        }
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        String rel = path.substring(Math.min(urlPrefix.length(), path.length())).replaceFirst("^/+", "");
        Path root = Paths.get(rootPath).toAbsolutePath().normalize();
        Path file = root.resolve(rel).normalize();
        return file.startsWith(root) ? file : null;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Path file = resolve(request);
        if (file == null || !Files.exists(file)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (Files.isDirectory(file)) {
            response.setContentType("text/plain;charset=UTF-8");
            PrintWriter writer = response.getWriter();
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(file)) {
                for (Path entry : entries) {
                    writer.println(entry.getFileName() + (Files.isDirectory(entry) ? "/" : ""));
                }
            }
        } else {
            response.setContentType("application/octet-stream");
            response.setContentLengthLong(Files.size(file));
            Files.copy(file, response.getOutputStream());
        }
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!request.isUserInRole("dataWriter") && !request.isUserInRole("admin")) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        Path file = resolve(request);
        if (file == null || Files.isDirectory(file)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Files.createDirectories(file.getParent());
        Files.copy(request.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
        response.setStatus(HttpServletResponse.SC_CREATED);
    }
}
