package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.serialization.xml.XMLSerializer;

import java.util.UUID;

import org.w3c.dom.Element;

/**
 * A business object type of the rules file:
 * {@code <businessObject id="uuid" name="Customer"><property id="uuid" name="Number"/></businessObject>}.
 * Its values are "{Customer.Number}" in expressions.
 */
public class BusinessObject {

	private final UUID id;
	private final String name;
	private final BusinessObjectCollection<BusinessObjectProperty> properties = new BusinessObjectCollection<BusinessObjectProperty>();

	public BusinessObject(Element element)
	{
		id = UUID.fromString(element.getAttribute("id").trim());
		name = element.getAttribute("name");
		for (Element e : XMLSerializer.children(element, "property"))
		{
			BusinessObjectProperty prop = new BusinessObjectProperty(e);
			properties.put(prop.getId(), prop);
		}
	}

	public UUID getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public BusinessObjectCollection<BusinessObjectProperty> getProperties()
	{
		return properties;
	}
}
