package eu.fenvatia.ftp4elo.activeimport;

/**
 * An import dir and one of its actions, as a standalone run of an action needs them.
 */
public class ActionContext {

	private final ImportDir importDir;
	private final ImportAction importAction;

	public ActionContext(ImportDir importDir, ImportAction importAction)
	{
		this.importDir = importDir;
		this.importAction = importAction;
	}

	/**
	 * Builds the context from command-line arguments ("/name value" or "-name value"), as
	 * ImportDir.fromArgs and ImportAction.fromArgs read them.
	 *
	 * @param args command-line arguments
	 * @return the context
	 */
	public static ActionContext fromArgs(String[] args)
	{
		return new ActionContext(ImportDir.fromArgs(args), ImportAction.fromArgs(args));
	}

	public ImportDir getImportDir()
	{
		return this.importDir;
	}

	public ImportAction getImportAction()
	{
		return this.importAction;
	}
}
