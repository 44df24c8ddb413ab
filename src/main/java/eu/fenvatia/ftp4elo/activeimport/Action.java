package eu.fenvatia.ftp4elo.activeimport;

import org.slf4j.Logger;

/**
 * An import action: one step of an import job, run over the job's import dir.
 */
public interface Action {

	/**
	 * Runs the action once.
	 * 
	 * @param importDir the import job
	 * @param action the action's configuration
	 * @return true on success
	 */
	boolean execute(ImportDir importDir, ImportAction action);

	/**
	 * Hands the job's logger to the action.
	 * 
	 * @param logger the job logger
	 */
	void setLogger(Logger logger);

	/**
	 * Releases the resources of the action.
	 */
	void destroy();
}
