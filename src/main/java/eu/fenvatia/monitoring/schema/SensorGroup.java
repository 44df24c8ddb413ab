package eu.fenvatia.monitoring.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Sensors that share the alerts raised for them.
 */
public class SensorGroup {

	private String caption;
	private final List<Alert> alerts = new ArrayList<Alert>();
	private final List<Sensor> sensors = new ArrayList<Sensor>();

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public List<Alert> getAlerts() {
		return alerts;
	}

	public List<Sensor> getSensors() {
		return sensors;
	}
}
