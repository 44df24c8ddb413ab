/*
 * Collects the steps of a simulated import in the order they are added and writes them as one
 * indented XML document. Steps, objects and items are created only through the add methods, which
 * return them so callers can fill them in later. saveTo reads whatever they hold at that moment,
 * and each level appends its own element beneath its parent's.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What a simulated import of one document did, step by step; saved as {@code <meta file>.simfile}:
 * {@code <simulation><step name><object name><item name expression skipByCondition>value
 * <exception>…</exception></item>…}.
 */
public class SimulationGraph {

	private final List<SimulationStep> steps = new ArrayList<SimulationStep>();

	public SimulationStep addSimulationStep(String name)
	{
		SimulationStep step = new SimulationStep(name);
		steps.add(step);
		return step;
	}

	public void saveTo(File file) throws Exception
	{
		// A new empty DOM is built on each call, so saving twice writes the same steps again in
		// full.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("simulation");
		doc.appendChild(root);
		for (SimulationStep step : steps)
			step.appendTo(root);
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(doc), new StreamResult(file));
	}
}
