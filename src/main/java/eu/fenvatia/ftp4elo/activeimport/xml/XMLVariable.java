package eu.fenvatia.ftp4elo.activeimport.xml;

import org.w3c.dom.Element;

/**
 * A variable of an import rule, published as {@code <name>}: {@code <variable name="rate"
 * event="">!0.19</variable>}. A value with a placeholder or a leading "!" is evaluated. Without an
 * event the variable is computed before the mappings, otherwise before the event's script
 * function runs.
 */
public class XMLVariable {

	private final String name;
	private final String value;
	private final String event;

	public XMLVariable(Element element)
	{
		name = element.getAttribute("name");
		value = element.getTextContent().trim();
		event = element.getAttribute("event");
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String getEvent()
	{
		return event;
	}
}
