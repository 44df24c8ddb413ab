/*
 * Runs one posted XML meta file through an import job's XML import action and answers with JSON.
 * doPost reads the raw body first, then looks for the job by alias among enabled jobs that
 * isStarted reports as running. It uses that job's first enabled action whose class name is the
 * XML import action's. The file handle then carries the outcome: the object and workflow ids, or
 * an error that becomes a 500.
 */
package eu.fenvatia.ftp4elo.servlet;

import com.google.gson.JsonObject;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportAction;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportFileHandle;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;
import eu.fenvatia.ftp4elo.tasks.TaskRunner;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * POST /xmlimport?jobname=alias[&amp;name=file name]: runs the posted meta file through the XML
 * import action of that import job (one the daemon started) and answers JSON with the new object's
 * id and workflow id, or the error message.
 */
public class XMLImportServlet extends FTP4ELOServletBase {
    private static final long serialVersionUID = 1L;

    private final ELOFtpConfig ftpConfig;
    private final ELOFtpDaemonImpl ftpDaemon;

    public XMLImportServlet(ELOFtpConfig ftpConfig, ELOFtpDaemonImpl ftpDaemon) {
        this.ftpConfig = ftpConfig;
        this.ftpDaemon = ftpDaemon;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        byte[] body = request.getInputStream().readAllBytes(); // before getParameter parses a form body
        String jobName = request.getParameter("jobname");
        String name = request.getParameter("name");
        // The name falls back to xmlimport.xml when missing or empty. It is also joined to the
        // job's path to give the meta document its file.
        if (name == null || name.isEmpty()) {
            name = "xmlimport.xml";
        }
        JsonObject json = new JsonObject();
        ImportDir dir = null;
        ImportAction action = null;
        // The outer loop never breaks, so when several started jobs share the alias, the last one
        // wins. A missing jobname matches no alias and leads to the 404 below, whose message then
        // reads "null".
        for (ImportDir d : ftpConfig.importdirs()) {
            if (d.getAlias().equalsIgnoreCase(jobName) && d.isEnabled() && isStarted(d)) {
                for (ImportAction a : d.actions()) {
                    if (a.isEnabled() && XMLImportAction.class.getName().equals(a.getClassName())) {
                        dir = d;
                        action = a;
                        break;
                    }
                }
            }
        }
        if (action == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            json.addProperty("message", "No started XML import job " + jobName);
        } else {
            XMLImportFileHandle handle = new XMLImportFileHandle();
            handle.setName(name);
            // Parse and execution failures are stored on the handle instead of escaping, so they
            // reach the client as a 500 with a message.
            try {
                handle.setMetaDocument(XMLMetaDocument.fromXmlFile(new File(dir.getPath(), name), new ByteArrayInputStream(body)));
                XMLImportAction xmlImport = new XMLImportAction();
                xmlImport.setLogger(dir.getLogger());
                xmlImport.setImportFileHandles(new XMLImportFileHandle[] {handle});
                xmlImport.execute(dir, action);
            } catch (Exception ex) {
                handle.setException(ex);
            }
            if (handle.hasErrorException()) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                // The exception's message is preferred over the handle's error. String.valueOf
                // turns a null message into the text "null".
                json.addProperty("message", String.valueOf(handle.getException() != null ? handle.getException().getMessage() : handle.getError()));
            } else {
                json.addProperty("objectId", handle.getObjectId());
                json.addProperty("workflowId", handle.getWorkflowId());
            }
        }
        // The content type, with its charset, is set before getWriter, so the writer encodes the
        // JSON as UTF-8.
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json.toString());
    }

    /**
     * @return whether the daemon's background start started the job (after the licence check): it
     *         has its interval thread, or the task runner has it
     */
    private boolean isStarted(ImportDir dir) {
        TaskRunner taskRunner = ftpDaemon.getTaskRunner();
        return dir.getImportDirThread() != null || (taskRunner != null && taskRunner.isRegistered(dir));
    }
}
