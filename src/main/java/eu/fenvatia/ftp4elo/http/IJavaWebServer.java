package eu.fenvatia.ftp4elo.http;

/**
 * The daemon's embedded web server.
 */
public interface IJavaWebServer {

    /** Sets up the server and starts it; returns once it listens. */
    void serve();

    void start();

    void stop();
}
