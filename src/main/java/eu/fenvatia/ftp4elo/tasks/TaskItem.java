package eu.fenvatia.ftp4elo.tasks;

import eu.fenvatia.ftp4elo.backup.BackupTargetMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * A scheduled task: runs a program or script and then copies directories to backup targets.
 */
public class TaskItem extends TaskItemBase {

	private String name;
	private String logFileName;
	private String exeFileName;
	private String arguments;
	private String workingDir;
	private final List<BackupTargetMapping> backupTargets = new ArrayList<BackupTargetMapping>();

	public TaskItem() {
		// Tasks exist only to be started by the task runner.
		setEnableTaskScheduler(true);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the task's own log file; may hold the placeholders #yyyy #MM #dd #hh #mm #ss
	 */
	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public String getExeFileName() {
		return exeFileName;
	}

	public void setExeFileName(String exeFileName) {
		this.exeFileName = exeFileName;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public String getWorkingDir() {
		return workingDir;
	}

	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
	}

	public List<BackupTargetMapping> getBackupTargets() {
		return backupTargets;
	}
}
