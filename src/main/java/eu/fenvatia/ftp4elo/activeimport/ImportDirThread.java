package eu.fenvatia.ftp4elo.activeimport;

/**
 * The thread that runs an import job on its interval.
 */
public interface ImportDirThread {

	/**
	 * @return true while the job's actions run
	 */
	boolean isBusy();

	/**
	 * Starts the next run now instead of after the interval.
	 */
	void runNow();
}
