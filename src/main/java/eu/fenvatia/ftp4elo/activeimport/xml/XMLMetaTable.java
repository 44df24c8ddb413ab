package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * A named table of a meta document: its column names and its rows.
 */
public class XMLMetaTable
{
	private String name;
	private final List<String> fieldNames = new ArrayList<String>();
	private final List<XMLMetaTableRow> rows = new ArrayList<XMLMetaTableRow>();

	public XMLMetaTable()
	{
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public List<String> fieldNames()
	{
		return this.fieldNames;
	}

	public List<XMLMetaTableRow> rows()
	{
		return this.rows;
	}
}
