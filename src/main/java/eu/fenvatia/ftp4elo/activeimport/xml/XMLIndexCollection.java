package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;

/**
 * The index (or map) values of one document; names compare without regard to case.
 */
public class XMLIndexCollection extends ArrayList<XMLIndex> {

	private static final long serialVersionUID = 1L;

	public XMLIndex getByName(String name)
	{
		for (XMLIndex idx : this)
		{
			if (idx.getName() != null && idx.getName().equalsIgnoreCase(name))
				return idx;
		}
		return null;
	}

	public boolean hasIndex(String name)
	{
		return getByName(name) != null;
	}
}
