package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * A workflow started by an import (ctx.WorkflowList, for scripts).
 */
public class XMLWorkflowInstance {

	private final String objGuid;
	private final int workflowId;
	private final String templateName;
	private final String name;
	private final boolean errorWorkflow;

	public XMLWorkflowInstance(String objGuid, int workflowId, String templateName, String name, boolean errorWorkflow)
	{
		this.objGuid = objGuid;
		this.workflowId = workflowId;
		this.templateName = templateName;
		this.name = name;
		this.errorWorkflow = errorWorkflow;
	}

	public String getObjGuid()
	{
		return objGuid;
	}

	public int getWorkflowId()
	{
		return workflowId;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public String getName()
	{
		return name;
	}

	public boolean isErrorWorkflow()
	{
		return errorWorkflow;
	}
}
