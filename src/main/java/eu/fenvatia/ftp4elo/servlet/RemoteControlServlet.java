/*
 * Lets clients start or reset import jobs over HTTP. GET and POST both go to processRequest, which
 * picks the action from the end of the request URL and looks up the import job named by the
 * jobname parameter among the configured import directories. It answers with a one-field JSON
 * message and a matching HTTP status. A job with its own thread is started through that thread;
 * otherwise it is flagged for the daemon's task runner. Any idlist values are queued on the job
 * before either action.
 */
package eu.fenvatia.ftp4elo.servlet;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.tasks.TaskRunner;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to run or reset import jobs remotely.
 */
public class RemoteControlServlet extends FTP4ELOServletBase {
    /** serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** The servlet configuration. */
    private ELOFtpConfig ftpConfig;

    /** The servlet logger. */
    protected Logger log = LoggerFactory.getLogger(RemoteControlServlet.class);

    /** Constructor setting the configuration. */
    public RemoteControlServlet(ELOFtpConfig ftpConfig) {
        this.ftpConfig = ftpConfig;
    }

    /**
     * Processes only GET requests.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException on error.
     * @throws IOException on error.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
      * Processes only POST requests.
      * @param request servlet request
      * @param response servlet response
      * @throws ServletException on error.
      * @throws IOException on error.
      */
     protected void doPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
         processRequest(request, response);
     }

    /**
     * Writes the response.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException on error.
     * @throws IOException on error.
     */
    private void processRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // getRequestURL leaves out the query string, so the suffix tests below see only the path,
        // for example .../remotecontrol/runjob.
        String url = request.getRequestURL().toString();
        String apikey = request.getParameter("apikey");

        String jobName = request.getParameter("jobname");
        String[] idList = request.getParameterValues("idlist");

        int responseCode = HttpServletResponse.SC_OK;
        // The last path segment picks the action: a URL ending in runjob starts the job, one
        // ending in resetjob resets it, and any other URL is answered with 501.
        boolean isRunJob = url.endsWith("runjob");
        boolean isResetJob = url.endsWith("resetjob");
        String msg;

        if (!isRunJob && !isResetJob) {
            msg = "Unknown action";
            if ( log.isWarnEnabled() )
                log.warn("Unknown action on remote controller servlet: " + url);
            responseCode = HttpServletResponse.SC_NOT_IMPLEMENTED;
        } else if (jobName == null || jobName.length() == 0) {
            msg = "Missing parameter jobname";
            // A missing or empty jobname is answered with 500.
            responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        } else { // Find import job by name.
            ImportDir dir = null;

            // Aliases are compared ignoring case, and the first match wins, so jobname=Invoices
            // finds a job with the alias invoices.
            for (ImportDir importDir : ftpConfig.importdirs()) {
                if (jobName.equalsIgnoreCase(importDir.getAlias())) {
                    dir = importDir;
                    break;
                }
            }

            if (dir != null) {
                if (!dir.isEnabled()) {
                    responseCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
                    msg = "Import job " + jobName + " is disabled";
                } else {
                    // Add ids to queue
                    if (idList != null) {
                        // Ids are queued for both run and reset. They are queued even when the run
                        // is then refused because the job is already running.
                        dir.addToIdQueue(idList);
                    }

                    if (isRunJob) {
                        // A job without its own thread is not run here. Only its run-immediately
                        // flag is set, unless the task runner already reports it as running, which
                        // gives 302.
                        if (dir.getImportDirThread() == null) {
                            TaskRunner taskRunner = ELOFtpDaemonImpl.getSingleton().getTaskRunner();

                            if (taskRunner.isTaskRunning(dir)) {
                                responseCode = HttpServletResponse.SC_FOUND;
                                msg = "Import job " + jobName + " is already running";
                            } else {
                                // Trigger task, when running
                                log.info("Triggering import job through task: " +
                                         dir.getAlias());
                                dir.setRunImmediately(true);
                                msg = "Import job thread started: " + jobName;
                            }
                        } else if (dir.getImportDirThread().isBusy()) {
                            // A busy job thread is answered with the same 302 and message that the
                            // task branch uses for a running job.
                            responseCode = HttpServletResponse.SC_FOUND;
                            msg = "Import job " + jobName + " is already running";
                        } else {
                            log.info("Triggering import job through thread: " +
                                     dir.getAlias());
                            dir.getImportDirThread().runNow();
                            msg = "Import job thread started: " + jobName;
                        }
                    } else {
                        // Reset is done without checking whether the job is running.
                        dir.reset();
                        msg = "Import job has been reset: " + jobName;
                    }
                }
            } else {
                responseCode = HttpServletResponse.SC_NOT_FOUND;
                msg = "Unknown import job " + jobName;
            }
        }

        response.addDateHeader("Expires", 0);
        response.addHeader("Pragma", "no-cache");

        // Escape the message, it may contain the request's job name.
        String escapedMsg = msg.replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. The job name a"b becomes a\"b; the other order would give a\\"b,
        // which ends the JSON string early.
        String json = "{\"message\": \"" + escapedMsg + "\"}";

        // The status is set before the writer is taken, and closing the writer completes the
        // response.
        response.setStatus(responseCode);
        Writer writer = response.getWriter();
        writer.append(json);
        writer.close();
    }
}
