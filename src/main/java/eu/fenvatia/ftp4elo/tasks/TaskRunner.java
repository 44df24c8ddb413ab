package eu.fenvatia.ftp4elo.tasks;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts tasks and import dirs, each run on its own thread (TaskInstance). The tasks of the
 * configuration and the registered import dirs whose task scheduler is enabled start at the daily
 * times of their schedule ("HH:mm", several separated by ";" or ","); every item whose
 * run-immediately flag is set starts at once and the flag is cleared. At most one run per item
 * at a time: a run that falls due while the item still runs is skipped.
 */
public class TaskRunner {

	private static final Logger log = LoggerFactory.getLogger(TaskRunner.class);
	private static final long TICK_MILLIS = 1000;
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("H:mm");

	private final List<TaskItemBase> items = new CopyOnWriteArrayList<TaskItemBase>();
	private final Map<TaskItemBase, TaskInstance> running = new ConcurrentHashMap<TaskItemBase, TaskInstance>();
	private Thread thread = null;
	private volatile boolean stopped = false;

	/**
	 * Registers the tasks of the current configuration and starts the scheduler thread.
	 */
	public synchronized void start() {
		ELOFtpConfig config = ELOFtpConfig.getSingleton();
		if (config != null) {
			for (TaskItem task : config.getTasks()) {
				register(task);
			}
		}
		stopped = false;
		thread = new Thread(this::schedule, "TaskRunner");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops the scheduler thread; runs that have started go on to their end.
	 */
	public synchronized void stop() {
		stopped = true;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	/**
	 * Hands an item (a task or an import dir) to the runner.
	 */
	public void register(TaskItemBase item) {
		if (item.isEnableTaskScheduler()) {
			try {
				parseSchedule(item.getSchedule());
			} catch (Exception ex) {
				log.error("Invalid schedule \"" + item.getSchedule() + "\" of task " + nameOf(item) + ": " + ex.getMessage());
			}
		}
		items.add(item);
	}

	/**
	 * @return true when the item has been handed to the runner
	 */
	public boolean isRegistered(TaskItemBase item) {
		return items.contains(item);
	}

	/**
	 * @return true while a run of the item has started and not finished
	 */
	public boolean isTaskRunning(TaskItemBase item) {
		return running.containsKey(item);
	}

	/**
	 * Called by a run when it ends.
	 */
	public void notifyFinished(TaskInstance instance) {
		running.remove(instance.getParentItem(), instance);
		log.info("Task finished: " + nameOf(instance.getParentItem()));
	}

	private void schedule() {
		LocalDateTime last = LocalDateTime.now();
		while (!stopped) {
			try {
				Thread.sleep(TICK_MILLIS);
			} catch (InterruptedException ex) {
				break;
			}
			LocalDateTime now = LocalDateTime.now();
			for (TaskItemBase item : items) {
				if (item.isEnabled() && (item.isRunImmediately() || item.isEnableTaskScheduler() && isDue(item.getSchedule(), last, now))) {
					startRun(item);
				}
			}
			last = now;
		}
	}

	private synchronized void startRun(TaskItemBase item) {
		if (stopped || running.containsKey(item)) {
			return;
		}
		item.setRunImmediately(false);
		log.info("Starting task: " + nameOf(item));
		TaskInstance instance = new TaskInstance(item, this);
		running.put(item, instance);
		instance.start();
	}

	/**
	 * @return true when one of the schedule's daily times lies after from and not after to
	 */
	static boolean isDue(String schedule, LocalDateTime from, LocalDateTime to) {
		try {
			for (LocalTime time : parseSchedule(schedule)) {
				for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
					LocalDateTime at = day.atTime(time);
					if (at.isAfter(from) && !at.isAfter(to)) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			// logged at registration
		}
		return false;
	}

	private static List<LocalTime> parseSchedule(String schedule) {
		List<LocalTime> ret = new ArrayList<LocalTime>();
		if (schedule != null) {
			for (String part : schedule.split("[;,]")) {
				if (part.trim().length() > 0) {
					ret.add(LocalTime.parse(part.trim(), TIME_FORMAT));
				}
			}
		}
		return ret;
	}

	private static String nameOf(TaskItemBase item) {
		if (item instanceof TaskItem) {
			return ((TaskItem) item).getName();
		}
		if (item instanceof ImportDir) {
			return ((ImportDir) item).getAlias();
		}
		return item.toString();
	}
}
