package eu.fenvatia.ftp4elo.activeimport.xml;

import org.w3c.dom.Element;

/**
 * One mapping of an import rule: a source (meta key, template or expression) written to a
 * destination (index field, or map field for map data mappings) when its condition holds.
 * Rules file: {@code <mapping source="{InvoiceNo}" destination="INVNO" condition=""/>}.
 */
public class XMLMetaMapping {

	private final String source;
	private final String destination;
	private final String condition;

	public XMLMetaMapping(Element element)
	{
		source = element.getAttribute("source");
		destination = element.getAttribute("destination");
		condition = element.getAttribute("condition");
	}

	public String getSource()
	{
		return source;
	}

	public String getDestination()
	{
		return destination;
	}

	public String getCondition()
	{
		return condition;
	}
}
