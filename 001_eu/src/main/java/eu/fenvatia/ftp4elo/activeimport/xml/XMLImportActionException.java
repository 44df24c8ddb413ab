package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * An import error; a temporary one leaves the meta file for the next run.
 */
public class XMLImportActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum ExceptionCode { DiscoverErrorTemporary, DiscoverErrorPermanent }

	private final boolean temporary;
	private final ExceptionCode code;
	private XMLDiscoverFilesInfo discoverInfo;

	public XMLImportActionException(String message, boolean temporary, ExceptionCode code)
	{
		super(message);
		this.temporary = temporary;
		this.code = code;
	}

	public boolean isTemporary()
	{
		return temporary;
	}

	public ExceptionCode getCode()
	{
		return code;
	}

	public XMLDiscoverFilesInfo getDiscoverInfo()
	{
		return discoverInfo;
	}

	protected void setDiscoverInfo(XMLDiscoverFilesInfo discoverInfo)
	{
		this.discoverInfo = discoverInfo;
	}
}
