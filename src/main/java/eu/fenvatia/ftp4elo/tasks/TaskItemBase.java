package eu.fenvatia.ftp4elo.tasks;

import java.util.Date;

/**
 * Common part of everything the task runner can start: a task (TaskItem) or an import dir. It holds
 * the schedule settings and the run state the runner and the status page read.
 */
public abstract class TaskItemBase {

	private boolean enabled = true;
	private boolean enableTaskScheduler = false;
	private String schedule;

	private volatile boolean runImmediately = false;
	private volatile Date lastStartTime;
	private volatile Date lastFinishTime;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return true when the task runner starts this item by its schedule
	 */
	public boolean isEnableTaskScheduler() {
		return enableTaskScheduler;
	}

	public void setEnableTaskScheduler(boolean enableTaskScheduler) {
		this.enableTaskScheduler = enableTaskScheduler;
	}

	/**
	 * @return the schedule text as configured (read by the task runner)
	 */
	public String getSchedule() {
		return schedule;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	/**
	 * @return true when a run has been requested that the task runner has not started yet
	 */
	public boolean isRunImmediately() {
		return runImmediately;
	}

	public void setRunImmediately(boolean runImmediately) {
		this.runImmediately = runImmediately;
	}

	public Date getLastStartTime() {
		return lastStartTime;
	}

	public void setLastStartTime(Date lastStartTime) {
		this.lastStartTime = lastStartTime;
	}

	public Date getLastFinishTime() {
		return lastFinishTime;
	}

	public void setLastFinishTime(Date lastFinishTime) {
		this.lastFinishTime = lastFinishTime;
	}
}
