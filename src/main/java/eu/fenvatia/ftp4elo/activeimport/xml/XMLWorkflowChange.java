package eu.fenvatia.ftp4elo.activeimport.xml;

import org.w3c.dom.Element;

/**
 * The user of one workflow node, and the user taken when that one is unknown.
 */
public class XMLWorkflowChange {

	private final int nodeId;
	private final String user;
	private final String failUser;

	public XMLWorkflowChange(Element element)
	{
		nodeId = Integer.parseInt(element.getAttribute("id").trim());
		user = element.getAttribute("user");
		failUser = element.getAttribute("failUser");
	}

	public int getNodeId()
	{
		return nodeId;
	}

	public String getUser()
	{
		return user;
	}

	public String getFailUser()
	{
		return failUser;
	}
}
