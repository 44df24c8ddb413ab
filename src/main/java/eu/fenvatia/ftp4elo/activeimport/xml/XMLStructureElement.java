package eu.fenvatia.ftp4elo.activeimport.xml;

import org.w3c.dom.Element;

/**
 * One folder level of a rule's structure: {@code <element displayName="{Year}" sortMode=""/>}.
 */
public class XMLStructureElement {

	private final String displayName;
	private final String sortMode;

	public XMLStructureElement(Element element)
	{
		displayName = element.getAttribute("displayName");
		sortMode = element.getAttribute("sortMode");
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getSortMode()
	{
		return sortMode;
	}
}
