/*
 * Runs a stored SQL file against a configured data source for HTTP GET and POST requests and
 * answers in JSON. doGet and doPost both hand over to processRequest, which checks the query file
 * and picks a data source. It then binds every request parameter under the key "{name}", runs the
 * statement, and streams the rows out as JSON. A missing query file or data source gives a 404 and
 * a failure while running gives a 500, each with a JSON message object. The Queries directory,
 * fixed at construction, is the only state shared between requests.
 */
package eu.fenvatia.datagateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import eu.fenvatia.elo.easyapi.ELOJdbcBase;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportAction;
import eu.fenvatia.ftp4elo.sql.DataSourceConfig;
import eu.fenvatia.parsers.ExpressionDictionary;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * The data gateway: GET or POST with the parameters query (a file in the conf dir's Queries
 * folder), datasource (a configured data source; default the first) and the query's own
 * parameters. Each {name} in the query is bound as a JDBC parameter to the request parameter name
 * (XMLImportAction.prepareQueryStatement, as the import's JDBC data service binds its parameters).
 * Answers the rows as a JSON array of objects (column label: value).
 */
public class DataGateway extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private final Path queriesDir;

    public DataGateway(String confDir) {
        // Made absolute and normalized so the startsWith check in processRequest compares like
        // with like, e.g. conf dir "conf" becomes "<cwd>/conf/Queries".
        this.queriesDir = Paths.get(confDir, "Queries").toAbsolutePath().normalize();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        processRequest(request, response);
    }

    private void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String query = request.getParameter("query");
        String dsName = request.getParameter("datasource");
        // normalize() collapses "..", so "../x.sql" ends up outside queriesDir and is then
        // rejected by the startsWith check below.
        Path queryFile = query == null ? null : queriesDir.resolve(query).normalize();
        DataSourceConfig dsConfig = null;
        // Names compare case-insensitively, and the dsConfig == null guard keeps the first match
        // when several configs share a name.
        for (DataSourceConfig ds : ELOFtpConfig.getCurrentConfig().getDataSourceConfigs()) {
            if (dsConfig == null && (dsName == null || dsName.equalsIgnoreCase(ds.getName()))) {
                dsConfig = ds;
            }
        }
        JsonObject error = new JsonObject();
        // Set before branching so error bodies are also sent as UTF-8 JSON.
        response.setContentType("application/json;charset=UTF-8");
        if (queryFile == null || !queryFile.startsWith(queriesDir) || !Files.isRegularFile(queryFile)) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            error.addProperty("message", "Unknown query " + query);
        } else if (dsConfig == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            error.addProperty("message", "Unknown data source " + dsName);
        } else {
            ExpressionDictionary params = new ExpressionDictionary();
            for (String name : request.getParameterMap().keySet()) {
                // getParameter yields only the first value of a repeated parameter, and "query"
                // and "datasource" are bound too.
                params.put("{" + name + "}", request.getParameter(name));
            }
            ELOJdbcBase jdbc = null;
            try {
                jdbc = new ELOJdbcBase(dsConfig);
                try (PreparedStatement stmt = XMLImportAction.prepareQueryStatement(jdbc.getConnection(),
                        new String(Files.readAllBytes(queryFile), StandardCharsets.UTF_8), params)) {
                    JsonArray rows = new JsonArray();
                    try (ResultSet rs = stmt.executeQuery()) {
                        ResultSetMetaData md = rs.getMetaData();
                        while (rs.next()) {
                            JsonObject row = new JsonObject();
                            for (int col = 1; col <= md.getColumnCount(); col++) {
                                Object v = rs.getObject(col);
                                // SQL NULL becomes JSON null, and numbers and booleans keep their
                                // JSON type. Anything else, such as dates, is sent as toString()
                                // text. A repeated column label overwrites the earlier value in
                                // the row.
                                row.add(md.getColumnLabel(col), v == null ? JsonNull.INSTANCE
                                    : v instanceof Number ? new JsonPrimitive((Number) v)
                                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
                            }
                            rows.add(row);
                        }
                    }
                    response.getWriter().write(rows.toString());
                    // Skips the error write at the end; the finally block still closes the
                    // connection.
                    return;
                }
            } catch (Exception ex) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                // String.valueOf turns a null exception message into the text "null".
                error.addProperty("message", String.valueOf(ex.getMessage()));
            } finally {
                // jdbc stays null when the ELOJdbcBase constructor threw.
                if (jdbc != null) {
                    jdbc.close();
                }
            }
        }
        // Reached only on the 404 and 500 paths, with the status already set.
        response.getWriter().write(error.toString());
    }
}
