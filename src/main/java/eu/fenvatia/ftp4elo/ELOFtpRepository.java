/*
 * Contract for a repository object: it hands out its user manager and offers destroy().
 */
package eu.fenvatia.ftp4elo;

public interface ELOFtpRepository {

	ELOFtpRepositoryUserManager getUserManager();

	void destroy();
}
