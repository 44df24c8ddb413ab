/*
 * Holds the objects of one simulation step in insertion order and writes them under a step
 * element.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * One step of a simulated import, with the objects it computed.
 */
public class SimulationStep {

	private final String name;
	private final List<SimulationObject> objects = new ArrayList<SimulationObject>();

	SimulationStep(String name)
	{
		this.name = name;
	}

	/**
	 * The constructor is package-private, so objects are created only here; the caller fills in
	 * the returned object.
	 */
	public SimulationObject addObject(String name)
	{
		SimulationObject obj = new SimulationObject(name);
		objects.add(obj);
		return obj;
	}

	void appendTo(Element parent)
	{
		Element e = parent.getOwnerDocument().createElement("step");
		e.setAttribute("name", name);
		parent.appendChild(e);
		for (SimulationObject obj : objects)
			obj.appendTo(e);
	}
}
