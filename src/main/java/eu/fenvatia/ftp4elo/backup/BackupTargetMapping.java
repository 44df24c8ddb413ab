package eu.fenvatia.ftp4elo.backup;

/**
 * One backup step of a task: which directories go to which directory on which backup target.
 */
public class BackupTargetMapping {

	private String backupTargetId;
	private String sourceDirectories;
	private String destinationDirectory;

	public String getBackupTargetId() {
		return backupTargetId;
	}

	public void setBackupTargetId(String backupTargetId) {
		this.backupTargetId = backupTargetId;
	}

	/**
	 * @return the local source directories, one per line
	 */
	public String getSourceDirectories() {
		return sourceDirectories;
	}

	public void setSourceDirectories(String sourceDirectories) {
		this.sourceDirectories = sourceDirectories;
	}

	public String getDestinationDirectory() {
		return destinationDirectory;
	}

	public void setDestinationDirectory(String destinationDirectory) {
		this.destinationDirectory = destinationDirectory;
	}
}
