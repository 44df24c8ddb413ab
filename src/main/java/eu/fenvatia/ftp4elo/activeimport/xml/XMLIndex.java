package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * A value for one index (or map) field, with the meta key it came from when it was mapped
 * automatically.
 */
public class XMLIndex {

	private String name;
	private String value;
	private XMLMetaKey originalKey;

	public XMLIndex()
	{
	}

	public XMLIndex(String name, String value)
	{
		this(name, value, null);
	}

	public XMLIndex(String name, String value, XMLMetaKey originalKey)
	{
		this.name = name;
		this.value = value;
		this.originalKey = originalKey;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public XMLMetaKey getOriginalKey()
	{
		return originalKey;
	}
}
