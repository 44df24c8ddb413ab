package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * A workflow started by an import (ctx.WorkflowList): the file handle reports the id of the last one that is
 * not an error workflow. The object, template and instance name are taken as the import passes them.
 */
public class XMLWorkflowInstance {

	private final int workflowId;
	private final boolean errorWorkflow;

	public XMLWorkflowInstance(String objGuid, int workflowId, String templateName, String name, boolean errorWorkflow)
	{
		this.workflowId = workflowId;
		this.errorWorkflow = errorWorkflow;
	}

	public int getWorkflowId()
	{
		return workflowId;
	}

	public boolean isErrorWorkflow()
	{
		return errorWorkflow;
	}
}
