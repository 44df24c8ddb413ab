/*
 * Reports the state of repositories and import jobs. processRequest always builds one JSON
 * document in a string buffer through the send…Info helpers, starting with a request object.
 * Depending on the URL suffix, it then returns that text as JSON (optionally pretty-printed),
 * resets every import job's counters instead, or embeds the text in an HTML page whose script
 * draws a table from it. Repository data comes from the daemon singleton, and import job data
 * comes from the configuration passed to the constructor.
 */
package eu.fenvatia.ftp4elo.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.ELOFtpRepository;
import eu.fenvatia.ftp4elo.ELOFtpRepositoryImpl;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Servlet reporting the status of repositories and import jobs.
 */
public class StatusMonitorServlet extends FTP4ELOServletBase {
    /** serialVersionUID. */
    private static final long serialVersionUID = 1L;
    /** The servlet configuration. */
    private ELOFtpConfig ftpConfig = null;

    /** Constructor setting the configuration. */
    public StatusMonitorServlet(ELOFtpConfig ftpConfig) {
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
     * Returns a short description of the servlet.
     * @return the servlet info string.
     */
    public String getServletInfo() {
        return "StatusMonitor Servlet";
    }

    /** Sends the HTML header. */
    private void sendHeader(PrintWriter writer, String scriptData) {
        // scriptData is assigned to the script variable statusData, from which the body's table is
        // filled. processRequest passes the status JSON text.
        writer.append("<html>");
        writer.append("<head>");
        writer.append("<title>FTP4ELO Status page</title>");

        // Colors set for online or offline repositories.
        writer.append("<style type=\"text/css\">\r\n");
        writer.append("body,td,th { font-family: arial,verdana; font-size: 10pt; }");
        writer.append("tr.StatusOnline { background-color: #00ff00; }");
        writer.append("tr.StatusOffline { background-color: #ff0000; }");
        writer.append("</style>\r\n");

        writer.append("<script language=\"JavaScript\">\r\n");
        // The JSON is inserted as a script literal, so the table script below can read
        // statusData.repositories and statusData.importjobs directly.
        writer.append("var statusData = " + scriptData + ";\r\n");
        writer.append("</script>\r\n");
        writer.append("</head>\r\n");

        writer.append("<body>\r\n");
        writer.append("<h3>FTP4ELO Status page</h3>");
        writer.append("<table id=\"status\"></table>\r\n<script language=\"JavaScript\">\r\n");
        // Cells are filled through textContent, so aliases, URLs and counts are shown as text and
        // not read as markup.
        writer.append("function addRow(cls, cells) { var tr = document.getElementById(\"status\").insertRow(-1); tr.className = cls;"
                      + " for (var i = 0; i < cells.length; i++) tr.insertCell(-1).textContent = cells[i]; }\r\n");
        writer.append("addRow(\"\", [\"Repository\", \"Type\", \"URL\"]);\r\n");
        // A repository row gets the green StatusOnline class when its online flag is true,
        // otherwise the red StatusOffline class.
        writer.append("statusData.repositories.forEach(function(r) { addRow(r.online ? \"StatusOnline\" : \"StatusOffline\", [r.alias, r.type, r.repositoryurl]); });\r\n");
        writer.append("addRow(\"\", [\"Import job\", \"Status\", \"Files\", \"Error files\", \"Imports\", \"Errors\", \"Warnings\"]);\r\n");
        // Import job rows get no class and so have no status colour. Their status is shown only in
        // the Status column.
        writer.append("statusData.importjobs.forEach(function(j) { addRow(\"\", [j.alias, j.status, j.fileCount, j.errorFileCount, j.importCount, j.errorCount, j.warnCount]); });\r\n");
        writer.append("</script>\r\n");
    }

    /** Sends the HTML footer. */
    private void sendFooter(PrintWriter writer) {
        writer.append("</body>");
        writer.append("</html>");
    }

    /** Sends the global service status info. */
    private void sendServiceStatusInfo(JSONWriter writer, boolean includeDisabled) throws JSONException {
        // The service object is always written empty, as {}, so clients find the key without any
        // content.
        writer.key("service");
        writer.object();
        writer.endObject();
    }

    /** Sends the global repository status info. */
    private void sendRepositoryStatusInfo(JSONWriter writer, boolean includeDisabled) throws JSONException {
        ELOFtpDaemonImpl singleton = ELOFtpDaemonImpl.getSingleton();

        writer.key("repositories");
        writer.array();

        // With no daemon singleton or no repository map, the repositories key still gets an empty
        // array, which keeps the document's shape fixed.
        if (singleton != null && singleton.getRepositories() != null) {
            for (Map.Entry<String, ELOFtpRepository> entry : singleton.getRepositories()
                                                                      .entrySet()) {
                // Every repository in the map is expected to be an ELOFtpRepositoryImpl; any other
                // type fails this cast with a ClassCastException.
                ELOFtpRepositoryImpl rep = (ELOFtpRepositoryImpl) entry.getValue();

                // includeDisabled is false on every call from processRequest, so only enabled
                // repositories are listed.
                if (rep.getConfig()
                       .isEnabled() || includeDisabled) {
                    writer.object();
                    writer.key("alias")
                          .value(entry.getKey());
                    writer.key("enabled")
                          .value(rep.getConfig()
                                    .isEnabled());
                    writer.key("type")
                          .value(rep.getConfig()
                                    .getType());
                    writer.key("repositoryurl")
                          .value(rep.getConfig()
                                    .getRepositoryUrl());
                    // online is read from each repository's user manager at request time, so it is
                    // a live reading, not a stored value.
                    writer.key("online")
                          .value(entry.getValue()
                                      .getUserManager()
                                      .isOnline());
                    writer.endObject();
                }
            }
        }

        writer.endArray();
    }

    /** Sends the global import dir status info. */
    private void sendImportDirStatusInfo(JSONWriter writer, boolean includeDisabled, boolean onlyError)
        throws JSONException {
        writer.key("importjobs");
        writer.array();

        // With no configuration or no import directory list, importjobs is written as an empty
        // array.
        if (ftpConfig != null && ftpConfig.importdirs() != null) {
            // Finish times are written as 14 digits from year down to second, with no separators
            // or time zone.
            SimpleDateFormat sdfIso = new SimpleDateFormat("yyyyMMddHHmmss");

            for (ImportDir idir : ftpConfig.importdirs()) {
                if (idir.isEnabled() || includeDisabled) {
                    int fileCount = 0;
                    int errorFileCount = 0;
                    boolean fileBasedJob = false;

                    try {
                        // If asking whether the job is file based throws, the job is reported as
                        // not file based, and the other jobs are still listed.
                        fileBasedJob = idir.isFileBasedJob();
                    } catch (Exception ex) {
                        fileBasedJob = false;
                    }

                    // A new filter is made for each job, so its counters hold only that job's
                    // files.
                    ExtensionFilter extFilter =
                        new ExtensionFilter(new String[] {".err", "*"}, true, 1);

                    if (idir.getPath() != null && idir.getPath()
                                                      .length() > 0) {
                        File dir = new File(idir.getPath());

                        if (dir.isDirectory()) {
                            // The file list is discarded; the call is made only so the filter
                            // updates its counters as it sees each entry.
                            dir.listFiles(extFilter);
                        }

                        // Get file counter, first position stores error files.
                        fileCount = extFilter.getCounters()[1];
                        // The counters are read even when the path is not a directory and no
                        // listing took place.
                        errorFileCount = extFilter.getCounters()[0];
                    }

                    String statusCode = "OK";
                    boolean notOk = false;

                    // Error outranks warning. A job with no error count but one .err file is
                    // Error, and a job with only warnings is Warning.
                    if (idir.getErrorCount() > 0 || errorFileCount > 0) {
                        statusCode = "Error";
                        notOk = true;
                    } else if (idir.getWarnCount() > 0) {
                        statusCode = "Warning";
                        notOk = true;
                    }

                    // With error=1 or error=true, only jobs whose status is Error or Warning are
                    // written; otherwise all listed jobs are written.
                    if (!onlyError || notOk) {
                        writer.object();
                        writer.key("alias")
                              .value(idir.getAlias());
                        writer.key("enabled")
                              .value(idir.isEnabled());
                        writer.key("taskScheduler")
                              .value(idir.isEnableTaskScheduler());
                        writer.key("fileBasedJob")
                              .value(fileBasedJob);
                        writer.key("path")
                              .value(idir.getPath());
                        writer.key("fileCount")
                              .value(fileCount);
                        writer.key("importCount")
                              .value(idir.getImportCount());
                        writer.key("errorCount")
                              .value(idir.getErrorCount());
                        writer.key("warnCount")
                              .value(idir.getWarnCount());
                        writer.key("errorFileCount")
                              .value(errorFileCount);
                        writer.key("jobGroup")
                              .value(idir.getJobGroup());
                        writer.key("loggerName")
                              .value(idir.getLoggerName());
                        writer.key("description")
                              .value(idir.getDescription());
                        writer.key("interval")
                              .value(idir.getInterval());
                        // actionCount gives only the number of configured actions, not their
                        // details.
                        writer.key("actionCount")
                              .value(idir.actions().size());

                        // lastFinishTime is left out entirely, not written as null, until the job
                        // has finished once.
                        if (idir.getLastFinishTime() != null) {
                            writer.key("lastFinishTime")
                                  .value(sdfIso.format(idir.getLastFinishTime()));
                        }

                        writer.key("status")
                              .value(statusCode);

                        // errorHistory and warnHistory appear only when their queues are
                        // non-empty, so clients must treat both keys as optional.
                        if (idir.getErrorQueue()
                                .size() > 0) {
                            writer.key("errorHistory");
                            writer.array();

                            for (String error : idir.getErrorQueue()) {
                                writer.value(error);
                            }
                            writer.endArray();
                        }

                        if (idir.getWarnQueue()
                                .size() > 0) {
                            writer.key("warnHistory");
                            writer.array();

                            for (String warning : idir.getWarnQueue()) {
                                writer.value(warning);
                            }
                            writer.endArray();
                        }
                        writer.endObject();
                    }
                }
            }
        }

        writer.endArray();
    }

    /**
     * Writes the response.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException on error.
     * @throws IOException on error.
     */
    private void processRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        PrintWriter writer = null;

        try {
            String url = request.getRequestURL().toString();
            String prettyParameter = request.getParameter("pretty");
            String errorParameter = request.getParameter("error");
            // The suffix decides the output: /json gives JSON, /reset resets counters, and any
            // other path gives the HTML page.
            boolean isJsonRequest = url.endsWith("/json");
            boolean isResetRequest = url.endsWith("/reset");
            // No request parameter changes this value, so disabled repositories and jobs are never
            // reported.
            boolean includeDisabled = false;
            // Only the values 1 and true, in any case, turn these options on; any other value or a
            // missing parameter leaves them off.
            boolean onlyError =
                errorParameter != null && ("1".equalsIgnoreCase(errorParameter) ||
                                           "true".equalsIgnoreCase(errorParameter));
            boolean pretty =
                prettyParameter != null && ("1".equalsIgnoreCase(prettyParameter) ||
                                            "true".equalsIgnoreCase(prettyParameter));
            // The JSON goes to a string buffer, not to the response, because the HTML branch needs
            // it as text for the page script.
            StringWriter sw = new StringWriter();
            JSONWriter json = new JSONWriter(sw);
            json.object();

            // Write the request props to json output.
            json.key("request");
            json.object();
            json.key("onlyError")
                .value(onlyError);
            json.endObject();

            // Only the JSON branch sets a content type; the HTML page and the reset answer are
            // sent without one.
            if (isJsonRequest) {
                response.setContentType("application/json");
            }

            response.setHeader("Expires", "0");
            response.setHeader("Pragma", "no-cache");
            // The writer is taken before the JSON is complete. If an exception is thrown later,
            // the finally block still closes it.
            writer = response.getWriter();

            sendServiceStatusInfo(json, includeDisabled);
            sendRepositoryStatusInfo(json, includeDisabled);
            sendImportDirStatusInfo(json, includeDisabled, onlyError);
            // Closes the outer object, so the document holds request, service, repositories and
            // importjobs in that order.
            json.endObject();

            if (isJsonRequest) {
                String jsonData = sw.toString();

                try {
                    // Pretty printing re-parses the finished text with Gson. If parsing fails, the
                    // compact text from JSONWriter is sent unchanged.
                    if (pretty) {
                        JsonParser parser = new JsonParser();
                        JsonObject jo = parser.parse(jsonData).getAsJsonObject();
                        Gson gson = new GsonBuilder().setPrettyPrinting().create();
                        jsonData = gson.toJson(jo);
                    }
                } catch (Exception ex) {
                }
                writer.append(jsonData);
            } else {
                if (isResetRequest) {
                    // Reset the counters and exit if reset request.
                    for (ImportDir idir : ftpConfig.importdirs()) {
                        // Counters of every configured import job are reset, including jobs left
                        // out of the report above. The JSON built before this point is not sent.
                        idir.resetCounters();
                    }

                    writer.append("OK");

                    // The finally block still closes the writer after this return.
                    return;
                }

                // The HTML page carries the same JSON as the /json answer, followed by the
                // caller's address, user, scheme and auth type. Values that are missing print as
                // null.
                sendHeader(writer, sw.toString());
                writer.append("Remote-Addr: " +
                              request.getRemoteAddr() + "<br/>");
                writer.append("Remote-User: " +
                              request.getRemoteUser()+ "<br/>");
                writer.append("Scheme: " +
                              request.getScheme()+ "<br/>");
                writer.append("Auth-Type: " +
                              request.getAuthType()+ "<br/>");
                sendFooter(writer);
            }
        } catch (JSONException jex) {
            // JSONException is wrapped in ServletException so it fits the servlet method's throws
            // clause.
            throw new ServletException("Error generating JSON", jex);
        } finally {
            // The writer is null when getWriter was never reached, for example after a JSON error
            // while writing the request object.
            if (writer != null) {
                writer.close();
            }
        }
    }
}
