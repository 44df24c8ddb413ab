package eu.fenvatia.ftp4elo.activeimport;

/**
 * Monitoring of an import dir: files with an error extension raise an error, files with a work
 * extension older than the minimum age raise a warning.
 */
public class ImportDirMonitoringSettings {

	private boolean enabled = false;
	private int interval;
	private int reminderInterval;
	private String errorExtensions;
	private String workExtensions;
	private long minFileAge;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return seconds between two checks
	 */
	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * @return seconds after which a raised alert is sent again
	 */
	public int getReminderInterval() {
		return reminderInterval;
	}

	public void setReminderInterval(int reminderInterval) {
		this.reminderInterval = reminderInterval;
	}

	public String getErrorExtensions() {
		return errorExtensions;
	}

	public void setErrorExtensions(String errorExtensions) {
		this.errorExtensions = errorExtensions;
	}

	public String getWorkExtensions() {
		return workExtensions;
	}

	public void setWorkExtensions(String workExtensions) {
		this.workExtensions = workExtensions;
	}

	/**
	 * @return seconds a work file may wait before it counts as late
	 */
	public long getMinFileAge() {
		return minFileAge;
	}

	public void setMinFileAge(long minFileAge) {
		this.minFileAge = minFileAge;
	}
}
