/*
 * Turns the monitoring configuration into repeated checks. start schedules one SensorState per
 * sensor of every group on a single daemon thread, and stop drops them all. SensorState.check runs
 * the sensor's triggers, keeps the highest level that fired, and compares it with the level and
 * time stored from its previous check. Only then does raise log the alert and optionally mail it.
 * Because one thread runs every check, each state's fields are read and written without locks.
 */
package eu.fenvatia.monitoring.impl.core;

import eu.fenvatia.elo.easyapi.utils.StringUtils;
import eu.fenvatia.monitoring.schema.Alert;
import eu.fenvatia.monitoring.schema.Configuration;
import eu.fenvatia.monitoring.schema.EscalationLevel;
import eu.fenvatia.monitoring.schema.Sensor;
import eu.fenvatia.monitoring.schema.SensorGroup;
import eu.fenvatia.monitoring.schema.Trigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the monitoring of a configuration: checks every sensor on its interval and, when triggers fire, raises the
 * alerts of the sensor's group at the highest level fired; again when the level changes or the reminder interval
 * has passed while it stays raised.
 */
public class MonitoringEngineManager {

	private static final Logger logger = LoggerFactory.getLogger(MonitoringEngineManager.class);

	/** Seconds between two checks of a sensor that has no interval */
	private static final int DEFAULT_INTERVAL = 60;

	private final Configuration config;
	/**
	 * Null until start and again after stop; a single-thread executor, so checks of different
	 * sensors never overlap.
	 */
	private ScheduledExecutorService executor;

	public MonitoringEngineManager(Configuration config) {
		this.config = config;
	}

	public synchronized void start() {
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "Monitoring");
			thread.setDaemon(true);
			return thread;
		});
		for (SensorGroup group : config.getSensorGroups()) {
			for (Sensor sensor : group.getSensors()) {
				// A new state on each start, so a restart forgets the levels raised before it.
				SensorState state = new SensorState(group, sensor);
				// Zero or a negative interval falls back to 60 seconds.
				int interval = sensor.getInterval() > 0 ? sensor.getInterval() : DEFAULT_INTERVAL;
				// Initial delay 0 runs the first check at once. Fixed delay counts from the end of
				// a check, so a slow trigger pushes the next check back.
				executor.scheduleWithFixedDelay(state::check, 0, interval, TimeUnit.SECONDS);
			}
		}
	}

	public synchronized void stop() {
		if (executor != null) {
			// Interrupts a running check and drops every pending one.
			executor.shutdownNow();
			executor = null;
		}
	}

	/** One sensor with the level it last raised. */
	private static class SensorState {

		private final SensorGroup group;
		private final Sensor sensor;
		/**
		 * Null when no trigger fired at the last check.
		 */
		private EscalationLevel level;
		/**
		 * Milliseconds of the last time alerts were raised; 0 until the first raise.
		 */
		private long raised;

		SensorState(SensorGroup group, Sensor sensor) {
			this.group = group;
			this.sensor = sensor;
		}

		void check() {
			try {
				EscalationLevel fired = null;
				List<String> findings = new ArrayList<String>();
				for (Trigger trigger : sensor.getTriggers()) {
					String finding = trigger.check();
					if (finding != null) {
						findings.add(trigger.getEscalationLevel() + ": " + finding);
						// Keeps whichever fired level compares highest, so the order of
						// EscalationLevel decides which level is mailed.
						if (fired == null || trigger.getEscalationLevel().compareTo(fired) > 0) {
							fired = trigger.getEscalationLevel();
						}
					}
				}
				long now = System.currentTimeMillis();
				if (fired == null) {
					if (level != null) {
						logger.info("Sensor " + sensor.getName() + " is back to normal");
					}
				} else if (fired != level || (sensor.getReminderInterval() > 0 && now - raised >= sensor.getReminderInterval() * 1000L)) {
					raised = now;
					for (Alert alert : group.getAlerts()) {
						raise(alert, fired, findings);
					}
				}
				// Stored even when null, so after a quiet check any new firing counts as a change.
				level = fired;
			} catch (Exception ex) {
				logger.error("Sensor " + sensor.getName() + " could not be checked", ex);
			}
		}

		/** Logs the alert and mails it to its recipients when it names an SMTP host. */
		private void raise(Alert alert, EscalationLevel fired, List<String> findings) {
			String subject = "[" + fired + "] " + sensor.getCaption();
			StringBuilder text = new StringBuilder("Sensor " + sensor.getName() + " (" + group.getCaption() + ")\n");
			for (String finding : findings) {
				text.append(finding).append('\n');
			}
			for (Map.Entry<String, String> property : sensor.getExtendedProperties().entrySet()) {
				text.append(property.getKey()).append(": ").append(property.getValue()).append('\n');
			}
			String line = "Alert " + alert.getName() + ": " + subject + ": " + String.join("; ", findings);
			if (fired == EscalationLevel.Error) {
				logger.error(line);
			} else {
				logger.warn(line);
			}
			// The log line above is written even when no mail can be sent.
			if (StringUtils.isEmpty(alert.getSmtpHost()) || StringUtils.isEmpty(alert.getRecipients())) {
				return;
			}
			try {
				Properties props = new Properties();
				props.put("mail.smtp.host", alert.getSmtpHost());
				props.put("mail.smtp.port", Integer.toString(alert.getSmtpPort()));
				MimeMessage message = new MimeMessage(Session.getInstance(props));
				if (!StringUtils.isEmpty(alert.getSender())) {
					message.setFrom(new InternetAddress(alert.getSender()));
				}
				// Semicolons become commas so InternetAddress.parse reads both separators as one
				// address list.
				message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(alert.getRecipients().replace(';', ',')));
				message.setSubject(subject, "UTF-8");
				message.setText(text.toString(), "UTF-8");
				Transport.send(message);
			} catch (MessagingException ex) {
				logger.error("Alert " + alert.getName() + " could not be mailed", ex);
			}
		}
	}
}
