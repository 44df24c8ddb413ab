/*
 * Holds one named value of a simulation and writes it as an item element; every field except the
 * name is optional and is set by the caller after addData.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

import eu.fenvatia.parsers.ExpressionUtils;

import org.w3c.dom.Element;

/**
 * One computed value of a simulation: its name, the expression, the value or the error.
 */
public class SimulationItem {

	private final String name;
	private Object value;
	private Exception exception;
	private String expression;
	private boolean skipByCondition;

	SimulationItem(String name)
	{
		this.name = name;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}

	public void setExpression(String expression)
	{
		this.expression = expression;
	}

	public void setSkipByCondition(boolean skipByCondition)
	{
		this.skipByCondition = skipByCondition;
	}

	/**
	 * Each optional part is written only when set: the expression and skip flag as attributes, a
	 * non-null value as text converted by ExpressionUtils, and an exception as a nested element
	 * holding its toString. An item with none of these becomes an empty element with just its
	 * name.
	 */
	void appendTo(Element parent)
	{
		Element e = parent.getOwnerDocument().createElement("item");
		e.setAttribute("name", name);
		if (expression != null)
			e.setAttribute("expression", expression);
		if (skipByCondition)
			e.setAttribute("skipByCondition", "true");
		if (value != null)
			e.appendChild(parent.getOwnerDocument().createTextNode(ExpressionUtils.convertToString(value)));
		if (exception != null)
		{
			Element ex = parent.getOwnerDocument().createElement("exception");
			ex.setTextContent(exception.toString());
			e.appendChild(ex);
		}
		parent.appendChild(e);
	}
}
