/*
 * Contract for a repository user manager: it can be stopped and answers isOnline().
 */
package eu.fenvatia.ftp4elo;

public interface ELOFtpRepositoryUserManager {

	void stop();

	boolean isOnline();
}
