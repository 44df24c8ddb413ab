package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * An import error; a temporary one leaves the meta file for the next run (the caller puts the code
 * into the message and logs the missing files).
 */
public class XMLImportActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum ExceptionCode { DiscoverErrorTemporary, DiscoverErrorPermanent }

	private final boolean temporary;
	private XMLDiscoverFilesInfo discoverInfo;

	public XMLImportActionException(String message, boolean temporary, ExceptionCode code)
	{
		super(message);
		this.temporary = temporary;
	}

	public boolean isTemporary()
	{
		return temporary;
	}

	protected void setDiscoverInfo(XMLDiscoverFilesInfo discoverInfo)
	{
		this.discoverInfo = discoverInfo;
	}
}
