package eu.fenvatia.monitoring.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitoring configuration: the alerts and the sensor groups they are raised for.
 */
public class Configuration {

	private final List<Alert> alerts = new ArrayList<Alert>();
	private final List<SensorGroup> sensorGroups = new ArrayList<SensorGroup>();

	public List<Alert> getAlerts() {
		return alerts;
	}

	public List<SensorGroup> getSensorGroups() {
		return sensorGroups;
	}
}
