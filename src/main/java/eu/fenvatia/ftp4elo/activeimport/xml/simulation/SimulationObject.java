/*
 * Groups named items under one object element and writes the items after the object element has
 * been attached to its step, in insertion order.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A group of values computed in one simulation step (e.g. the index values).
 */
public class SimulationObject {

	private final String name;
	private final List<SimulationItem> items = new ArrayList<SimulationItem>();

	SimulationObject(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the new item so the caller can set its value or error afterwards.
	 */
	public SimulationItem addData(String name)
	{
		SimulationItem item = new SimulationItem(name);
		items.add(item);
		return item;
	}

	void appendTo(Element parent)
	{
		Element e = parent.getOwnerDocument().createElement("object");
		e.setAttribute("name", name);
		parent.appendChild(e);
		for (SimulationItem item : items)
			item.appendTo(e);
	}
}
