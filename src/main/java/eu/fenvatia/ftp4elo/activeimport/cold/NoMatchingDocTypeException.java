package eu.fenvatia.ftp4elo.activeimport.cold;

/**
 * The first page matches the trigger of no document type.
 */
public class NoMatchingDocTypeException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoMatchingDocTypeException() {
		super("No document type matches");
	}
}
