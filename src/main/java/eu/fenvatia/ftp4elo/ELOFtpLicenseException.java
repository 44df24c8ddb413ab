/*
 * A checked exception that carries another exception as its cause.
 */
package eu.fenvatia.ftp4elo;

public class ELOFtpLicenseException extends Exception {
	
	public ELOFtpLicenseException(Exception ex) {
		super(ex);		
	}	
}
