/*
 * Answers both GET and POST with the same small HTML page of three status links, routing each
 * through one private handler. The base class's ensureAdmin check runs first, and the page is
 * written only when that check returns true.
 */
package eu.fenvatia.ftp4elo.servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

public class Ftp4EloServlet extends FTP4ELOServletBase {
   private static final long serialVersionUID = 1343599061879555715L;
   
   @Override
   public void destroy() {}
   
   @Override
   public void init() throws ServletException {}
   
   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      processRequest(request, response);
   }
   
   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      processRequest(request, response);
   }
   
   @Override
   public String getServletInfo() {
      return "Ftp4Elo Servlet";
   }   
   
   private void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // When ensureAdmin returns false, this method writes nothing further and returns, leaving
      // the response as the check left it.
      if (!ensureAdmin(request, response)) return;
      
      PrintWriter writer = response.getWriter();
      try {
         writer.write("<html>");
         writer.write("<body>");
         writer.write("<li><a href=\"/status\">Status</a></li>");
         writer.write("<li><a href=\"/status/json?pretty=1\">JSON-Status (all)</a></li>");
         writer.write("<li><a href=\"/status/json?pretty=1&error=1\">JSON-Status (error only)</a></li>");
         writer.write("</body>");
         writer.write("</html>");
      } finally {
         // Closing in finally releases the response writer even if one of the writes above throws
         // an IOException.
         writer.close();
      }
   }   
}
