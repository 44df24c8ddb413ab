package eu.fenvatia.ftp4elo.servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Base of the program's servlets.
 */
public abstract class FTP4ELOServletBase extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Signs the request in when no security constraint did (401 on failure) and lets only the role
     * "admin" through (403 otherwise).
     *
     * @return true when the caller is an admin; otherwise the error has been sent
     */
    protected boolean ensureAdmin(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        if (request.getUserPrincipal() == null && !request.authenticate(response)) {
            return false;
        }
        if (!request.isUserInRole("admin")) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        return true;
    }
}
