package eu.fenvatia.monitoring.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Something the monitoring checks every interval through its triggers. While it stays raised, the
 * alert is repeated every reminder interval.
 */
public class Sensor {

	private String name;
	private String caption;
	private int interval;
	private int reminderInterval;
	private final Map<String, String> extendedProperties = new LinkedHashMap<String, String>();
	private final List<Trigger> triggers = new ArrayList<Trigger>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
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

	/**
	 * @return free properties shown with an alert (e.g. Path, Interval)
	 */
	public Map<String, String> getExtendedProperties() {
		return extendedProperties;
	}

	public List<Trigger> getTriggers() {
		return triggers;
	}
}
