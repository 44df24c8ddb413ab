package eu.fenvatia.ftp4elo.activeimport.xml;

import org.w3c.dom.Element;

/**
 * One request parameter of a data service; the value is read like a mapping source. For JDBC the
 * parameter named "query" (or "queryfile", "+") names the query file in the conf dir's Queries/.
 */
public class XMLDataServiceParameter {

	private final String name;
	private final String value;
	private final boolean required;

	public XMLDataServiceParameter(Element element)
	{
		name = element.getAttribute("name");
		value = element.getAttribute("value");
		required = Boolean.parseBoolean(element.getAttribute("required").trim());
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public boolean isRequired()
	{
		return required;
	}
}
