package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a meta document table: column name to cell value.
 */
public class XMLMetaTableRow
{
	private final Map<String, Object> keys = new LinkedHashMap<String, Object>();

	public XMLMetaTableRow()
	{
	}

	public void setValue(String name, String value)
	{
		this.keys.put(name, value);
	}

	public String getValue(String name)
	{
		return (String)this.keys.get(name);
	}

	public Map<String, Object> keys()
	{
		return this.keys;
	}
}
