package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * One key of a meta document: its name, its value and whether it is a low-priority value.
 */
public class XMLMetaKey
{
	private final String name;
	private final String value;
	private final boolean lowPriority;

	public XMLMetaKey(String name, String value, boolean lowPriority)
	{
		this.name = name;
		this.value = value;
		this.lowPriority = lowPriority;
	}

	public String getName()
	{
		return this.name;
	}

	public String getValue()
	{
		return this.value;
	}

	public boolean isLowPriority()
	{
		return this.lowPriority;
	}
}
