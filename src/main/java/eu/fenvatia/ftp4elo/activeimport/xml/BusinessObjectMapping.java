package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.serialization.xml.XMLSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * How a business object lands in the repository: the mask its objects get and, per property,
 * the value imported into it and the index field it is written to:
 * {@code <businessObjectMapping id="uuid" object="uuid" mask="Customer">
 * <property property="uuid" import="{CustNo}" export="CUSTNO"/></businessObjectMapping>}.
 */
public class BusinessObjectMapping {

	private final UUID id;
	private final UUID objectId;
	private final String maskName;
	private final List<BusinessObjectPropertyMapping> propertyMappings = new ArrayList<BusinessObjectPropertyMapping>();

	public BusinessObjectMapping(Element element)
	{
		id = UUID.fromString(element.getAttribute("id").trim());
		objectId = UUID.fromString(element.getAttribute("object").trim());
		maskName = element.getAttribute("mask");
		for (Element e : XMLSerializer.children(element, "property"))
			propertyMappings.add(new BusinessObjectPropertyMapping(e));
	}

	public UUID getId()
	{
		return id;
	}

	public UUID getObjectID()
	{
		return objectId;
	}

	public String getMaskName()
	{
		return maskName;
	}

	public List<BusinessObjectPropertyMapping> getPropertyMappings()
	{
		return propertyMappings;
	}
}
