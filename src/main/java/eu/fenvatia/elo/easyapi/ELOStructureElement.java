package eu.fenvatia.elo.easyapi;

import eu.fenvatia.serialization.xml.XMLSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * One folder of a structure tree:
 * {@code <folder name="{Customer}" parent="" businessObjectMapping="uuid">} with nested
 * {@code <folder>} elements. The name may be an expression; an element marked parent="true"
 * gives the imported object its parent, the other leaves get references. The business object
 * mapping (extended property "businessobjectmappingid") keywords the folder.
 */
public class ELOStructureElement
{
	private final String m_name;
	private final boolean m_parent;
	private final List<ELOStructureElement> m_children = new ArrayList<ELOStructureElement>();
	private final Map<String, Object> m_extendedProperties = new HashMap<String, Object>();

	public ELOStructureElement(Element element)
	{
		m_name = element.getAttribute("name");
		m_parent = Boolean.parseBoolean(element.getAttribute("parent").trim());
		String mappingId = element.getAttribute("businessObjectMapping").trim();
		if (mappingId.length() > 0)
			m_extendedProperties.put("businessobjectmappingid", UUID.fromString(mappingId));
		for (Element e : XMLSerializer.children(element, "folder"))
			m_children.add(new ELOStructureElement(e));
	}

	public String getName()
	{
		return m_name;
	}

	public boolean isParent()
	{
		return m_parent;
	}

	public List<ELOStructureElement> getChildren()
	{
		return m_children;
	}

	public Map<String, Object> getExtendedProperties()
	{
		return m_extendedProperties;
	}
}
