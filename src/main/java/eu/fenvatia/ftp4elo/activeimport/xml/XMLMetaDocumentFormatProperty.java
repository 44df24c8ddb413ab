package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * One property of a meta document format: where its value is in the meta file (section and name) and the meta
 * key (field) it becomes.
 */
public class XMLMetaDocumentFormatProperty
{
	private final String section;
	private final String name;
	private final String field;
	private final boolean required;

	public XMLMetaDocumentFormatProperty(String section, String name, String field, boolean required)
	{
		this.section = section;
		this.name = name;
		this.field = field;
		this.required = required;
	}

	public String getSection()
	{
		return this.section;
	}

	public String getName()
	{
		return this.name;
	}

	public String getField()
	{
		return this.field;
	}

	public boolean isRequired()
	{
		return this.required;
	}
}
