package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.serialization.xml.XMLSerializer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A workflow started on the imported object:
 * {@code <workflow template="Approval" name="" method="StartWorkflow|CompileWorkflow" condition=""
 * rights="" errTemplate="" errName="">} with {@code <node id="" user="" failUser=""/>} children
 * that replace node users (and force CompileWorkflow). Template, name and users may be
 * expressions; rights are separated by "¶".
 */
public class XMLWorkflowAction {

	private final Element element;
	private final List<XMLWorkflowChange> changes = new ArrayList<XMLWorkflowChange>();

	public XMLWorkflowAction(Element element)
	{
		this.element = element;
		for (Element e : XMLSerializer.children(element, "node"))
			changes.add(new XMLWorkflowChange(e));
	}

	public String getTemplateName()
	{
		return element.getAttribute("template");
	}

	public String getInstanceName()
	{
		return element.getAttribute("name");
	}

	/** @return StartWorkflow (the default) or CompileWorkflow */
	public String getMethod()
	{
		String method = element.getAttribute("method");
		return method.isEmpty() ? "StartWorkflow" : method;
	}

	public String getCondition()
	{
		return element.getAttribute("condition");
	}

	public String getRightMask()
	{
		return element.getAttribute("rights");
	}

	public String getErrWorkflowTemplateName()
	{
		return element.getAttribute("errTemplate");
	}

	public String getErrWorkflowName()
	{
		return element.getAttribute("errName");
	}

	public List<XMLWorkflowChange> getChanges()
	{
		return changes;
	}
}
