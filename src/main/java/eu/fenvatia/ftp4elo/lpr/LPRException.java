package eu.fenvatia.ftp4elo.lpr;

/**
 * A print job could not be taken over by its handler.
 */
public class LPRException extends Exception {

	private static final long serialVersionUID = 1L;

	public LPRException(String message, Throwable cause) {
		super(message, cause);
	}
}
