/*
 * Builds a monitoring setup from the daemon's FTP configuration and runs it. start() puts the
 * configured alerts into one sensor group and adds, for each import dir with monitoring enabled, a
 * sensor holding an error trigger and a warning trigger. A monitoring engine is created and
 * started only if at least one sensor was made. stop() stops that engine and does nothing when
 * start() never created one.
 */
package eu.fenvatia.ftp4elo;

import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirMonitoringSettings;
import eu.fenvatia.monitoring.impl.core.MonitoringEngineManager;
import eu.fenvatia.monitoring.impl.filesystem.FileSystemTrigger;
import eu.fenvatia.monitoring.schema.Alert;
import eu.fenvatia.monitoring.schema.Configuration;
import eu.fenvatia.monitoring.schema.EscalationLevel;
import eu.fenvatia.monitoring.schema.Sensor;
import eu.fenvatia.monitoring.schema.SensorGroup;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ELOFtpMonitoring {

	protected Logger logger = LoggerFactory.getLogger(ELOFtpMonitoring.class);
	private ELOFtpDaemon daemon = null;
	
	private MonitoringEngineManager monitoringEngineManager = null;
	
	public ELOFtpMonitoring(ELOFtpDaemon daemon) {
		super();
		this.daemon = daemon;
	}
	
	public void start() {
		Configuration config = this.daemon.getFtpConfig().getMonitoringConfig();
		// A missing config or an empty alert list builds nothing, so no engine exists and stop()
		// stays a no-op.
		if(config == null || config.getAlerts().size() == 0) {
			logger.info("No alerts have been defined. No monitoring active.");
		}
		else {
			SensorGroup sensorGroup = new SensorGroup();
			sensorGroup.setCaption("ImportDirs");
			
			// Every configured alert is attached to the single group so that its sensors can use
			// them.
			for(Alert alert : config.getAlerts()) {
				sensorGroup.getAlerts().add(alert);
			}
			
			for(ImportDir idir : this.daemon.getFtpConfig().importdirs()) {
				
				if(idir.getMonitoringSettings().isEnabled()) {
				
					logger.info("Generating monitoring sensor for Import-Dir: " + idir.getAlias());
					logger.info("Interval: " + idir.getMonitoringSettings().getInterval());
					logger.info("Reminder: " + idir.getMonitoringSettings().getReminderInterval());			
					logger.info("Error-Extensions: " + idir.getMonitoringSettings().getErrorExtensions());
					logger.info("Work-Extensions: " + idir.getMonitoringSettings().getWorkExtensions());
					logger.info("Min-FileAge: " + idir.getMonitoringSettings().getMinFileAge());
					
					Sensor sensor = new Sensor();
					sensor.setName("ImportDir-" + idir.getAlias());
					sensor.setCaption("Sensor for import dir " + idir.getAlias());
					sensor.getExtendedProperties().put("Path", idir.getPath());
					// The Interval property holds the import dir's own polling interval, which is
					// separate from the sensor interval taken from the monitoring settings below.
					sensor.getExtendedProperties().put("Interval", Integer.toString(idir.getInterval()));
					
					ImportDirMonitoringSettings settings = idir.getMonitoringSettings();
					File filePath = new File(idir.getPath());
					
					sensor.setInterval(settings.getInterval());
					sensor.setReminderInterval(settings.getReminderInterval());
										
					// The error trigger watches the import path for files with the error
					// extensions, with no minimum file age.
					FileSystemTrigger trigErr = new FileSystemTrigger();
					trigErr.setFilePath(filePath);
					trigErr.setExtensions(settings.getErrorExtensions());
					trigErr.setEscalationLevel(EscalationLevel.Error);
					sensor.getTriggers().add(trigErr);
					
					// The warning trigger watches the same path for work extensions, but only for
					// files older than the minimum file age, which is cast to the int the trigger
					// takes.
					FileSystemTrigger trigWarn = new FileSystemTrigger();
					trigWarn.setFilePath(filePath);
					trigWarn.setExtensions(settings.getWorkExtensions());
					trigWarn.setMinFileAge((int)settings.getMinFileAge());
					trigWarn.setEscalationLevel(EscalationLevel.Warn);
					sensor.getTriggers().add(trigWarn);
					
					sensorGroup.getSensors().add(sensor);
				}
			}
			// Adding the group to the config and starting the engine happen only when at least one
			// import dir produced a sensor.
			if(sensorGroup.getSensors().size() > 0) {			
				config.getSensorGroups().add(sensorGroup);			
				monitoringEngineManager = new MonitoringEngineManager(config);
				monitoringEngineManager.start();
			}
			else {
				logger.info("No sensors have been defined. No monitoring active.");
			}
		}
	}
	
	public void stop() {
		if(monitoringEngineManager != null) {
			monitoringEngineManager.stop();
		}
	}
	
}
