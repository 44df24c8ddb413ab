/*
 * Reads one property's id and name from its element; the id attribute, after trimming, must be a
 * UUID, or the constructor throws.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.UUID;

import org.w3c.dom.Element;

/**
 * One property of a business object.
 */
public class BusinessObjectProperty {

	private final UUID id;
	private final String name;

	public BusinessObjectProperty(Element element)
	{
		id = UUID.fromString(element.getAttribute("id").trim());
		name = element.getAttribute("name");
	}

	public UUID getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
