package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.ftp4elo.tasks.TaskItemBase;
import eu.fenvatia.serialization.xml.XMLSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An import job: a folder (path) whose configured actions run on an interval, on a trigger or from
 * the task runner. Besides the configuration it holds the job's run state: counters, error and
 * warning history, queued object ids, the action instances and the objects actions register.
 */
public class ImportDir extends TaskItemBase {

	/** Parent of all job loggers */
	public static final String LOGGER_PREFIX = "importjob";

	private String alias;
	private String path;
	private String description;
	private String jobGroup;
	private String instanceName;
	private int interval = 0;
	private String repositoryId;
	private String sapRepositoryId;
	private String sftpPassword;
	private final ImportDirMonitoringSettings monitoringSettings = new ImportDirMonitoringSettings();
	private final List<ImportAction> actions = new ArrayList<ImportAction>();

	private final AtomicInteger errorCount = new AtomicInteger();
	private final AtomicInteger warnCount = new AtomicInteger();
	private final AtomicInteger importCount = new AtomicInteger();
	private final Queue<String> errorQueue = new ConcurrentLinkedQueue<String>();
	private final Queue<String> warnQueue = new ConcurrentLinkedQueue<String>();
	private final Queue<String> idQueue = new ConcurrentLinkedQueue<String>();
	private volatile boolean running = false;
	private volatile ImportDirThread importDirThread;
	private final Map<ImportAction, Action> actionInstances = new IdentityHashMap<ImportAction, Action>();
	private final Map<ImportAction, Map<String, Object>> tags = new IdentityHashMap<ImportAction, Map<String, Object>>();

	public ImportDir() {
	}

	/**
	 * Reads an importDir element. Its attributes (any case) are alias, path, enabled, interval,
	 * description, jobGroup, instanceName, repositoryId, sapRepositoryId, sftpPassword,
	 * enableTaskScheduler and schedule; the children are &lt;monitoring .../&gt; and
	 * &lt;actions&gt; with &lt;action&gt; elements.
	 * 
	 * @param element the importDir element
	 * @return the import dir
	 */
	public static ImportDir fromElement(Element element) {
		ImportDir ret = new ImportDir();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attr = attributes.item(i);
			ret.setValue(attr.getNodeName().toLowerCase(), attr.getNodeValue());
		}

		for (Element child : XMLSerializer.children(element, "monitoring")) {
			ImportDirMonitoringSettings ms = ret.monitoringSettings;
			ms.setEnabled(Boolean.parseBoolean(child.getAttribute("enabled").trim()));
			ms.setInterval(parseInt(child.getAttribute("interval"), 0));
			ms.setReminderInterval(parseInt(child.getAttribute("reminderInterval"), 0));
			ms.setErrorExtensions(child.getAttribute("errorExtensions"));
			ms.setWorkExtensions(child.getAttribute("workExtensions"));
			ms.setMinFileAge(parseInt(child.getAttribute("minFileAge"), 0));
		}
		for (Element actions : XMLSerializer.children(element, "actions")) {
			for (Element action : XMLSerializer.children(actions, "action")) {
				ret.actions.add(ImportAction.fromElement(action));
			}
		}
		return ret;
	}

	/**
	 * Builds an import dir for a command-line run from "/name value" (or "-name value") pairs with
	 * the attribute names of the XML form; the path defaults to the working directory.
	 * 
	 * @param args the arguments
	 * @return the import dir
	 */
	public static ImportDir fromArgs(String[] args) {
		ImportDir ret = new ImportDir();
		ret.path = System.getProperty("user.dir");
		for (Map.Entry<String, String> entry : ImportAction.parseArgs(args).entrySet()) {
			ret.setValue(entry.getKey(), entry.getValue());
		}
		return ret;
	}

	private static int parseInt(String s, int def) {
		if (s == null || s.trim().length() == 0) {
			return def;
		}
		return Integer.parseInt(s.trim());
	}

	private void setValue(String name, String value) {
		switch (name) {
		case "alias": alias = value; break;
		case "path": path = value; break;
		case "enabled": setEnabled(Boolean.parseBoolean(value.trim())); break;
		case "interval": interval = parseInt(value, 0); break;
		case "description": description = value; break;
		case "jobgroup": jobGroup = value; break;
		case "instancename": instanceName = value; break;
		case "repositoryid": repositoryId = value; break;
		case "saprepositoryid": sapRepositoryId = value; break;
		case "sftppassword": sftpPassword = value; break;
		case "enabletaskscheduler": setEnableTaskScheduler(Boolean.parseBoolean(value.trim())); break;
		case "schedule": setSchedule(value); break;
		default: break;
		}
	}

	/**
	 * @return the job name (unique, compared without regard to case)
	 */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * @return the job folder; may be null or empty for jobs that don't work on files
	 */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean hasValidPath() {
		return path != null && path.trim().length() > 0;
	}

	public String getDescription() {
		return description;
	}

	public String getJobGroup() {
		return jobGroup;
	}

	/**
	 * @return seconds between two runs; 0 or less: the job runs only when triggered
	 */
	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public boolean hasInstanceName() {
		return instanceName != null && instanceName.trim().length() > 0;
	}

	/**
	 * @param name the name of the running instance
	 * @return true when name is one of the job's instance names (separated by ',' or ';', any case)
	 */
	public boolean isInstanceMatch(String name) {
		if (!hasInstanceName()) {
			return true;
		}
		for (String n : instanceName.split("[,;]")) {
			if (n.trim().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the alias of the repository the job works on; null or empty: the first repository
	 */
	public String getRepositoryId() {
		return repositoryId;
	}

	public String getSAPRepositoryId() {
		return sapRepositoryId;
	}

	public String getSftpPassword() {
		return sftpPassword;
	}

	public ImportDirMonitoringSettings getMonitoringSettings() {
		return monitoringSettings;
	}

	public List<ImportAction> actions() {
		return actions;
	}

	/**
	 * @return true when the class of an enabled action carries @FileBasedAction
	 */
	public boolean isFileBasedJob() throws ClassNotFoundException {
		for (ImportAction action : actions) {
			if (action.isEnabled() && Class.forName(action.getClassName()).isAnnotationPresent(FileBasedAction.class)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the instance of the action's class, created on first use and kept for later runs.
	 * 
	 * @param action an action of this job
	 * @return the action instance
	 */
	public synchronized Action getActionInstance(ImportAction action) throws Exception {
		Action ret = actionInstances.get(action);
		if (ret == null) {
			ret = action.getInstance();
			actionInstances.put(action, ret);
		}
		return ret;
	}

	/**
	 * Returns the object registered under this tag for this action, creating it through its public
	 * no-argument constructor on first use. It is kept across runs until reset().
	 * 
	 * @param tagName the tag
	 * @param action the action the object belongs to
	 * @param cls the object's class
	 * @return the object, or null when it cannot be created
	 */
	public synchronized Object registerTag(String tagName, ImportAction action, Class<?> cls) {
		Map<String, Object> actionTags = tags.get(action);
		if (actionTags == null) {
			actionTags = new HashMap<String, Object>();
			tags.put(action, actionTags);
		}
		Object ret = actionTags.get(tagName);
		if (ret == null) {
			try {
				ret = cls.getConstructor().newInstance();
				actionTags.put(tagName, ret);
			} catch (Exception ex) {
				getLogger().warn("Cannot create object for tag " + tagName + " of class " + cls.getName() + ": " + ex);
			}
		}
		return ret;
	}

	/**
	 * @return the name of the job logger: "importjob.&lt;alias&gt;"
	 */
	public String getLoggerName() {
		return getLoggerName(true);
	}

	/**
	 * @param qualified true: the full job logger name, false: the alias alone
	 * @return the logger name
	 */
	public String getLoggerName(boolean qualified) {
		String name = alias != null ? alias : "";
		if (!qualified) {
			return name;
		}
		return name.length() > 0 ? LOGGER_PREFIX + "." + name : LOGGER_PREFIX;
	}

	/**
	 * @return the name of the job's thread
	 */
	public String getThreadLoggerName() {
		return LOGGER_PREFIX + "-" + (alias != null ? alias : "");
	}

	/**
	 * @return the job logger; action loggers are its children
	 */
	public Logger getLogger() {
		return LoggerFactory.getLogger(getLoggerName());
	}

	public ImportDirThread getImportDirThread() {
		return importDirThread;
	}

	public void setImportDirThread(ImportDirThread importDirThread) {
		this.importDirThread = importDirThread;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public int getErrorCount() {
		return errorCount.get();
	}

	public int getWarnCount() {
		return warnCount.get();
	}

	public int getImportCount() {
		return importCount.get();
	}

	public void incErrorCount() {
		errorCount.incrementAndGet();
	}

	public void incWarnCount() {
		warnCount.incrementAndGet();
	}

	public void incImportCount() {
		importCount.incrementAndGet();
	}

	/**
	 * @return the latest error messages (thread-safe)
	 */
	public Queue<String> getErrorQueue() {
		return errorQueue;
	}

	/**
	 * @return the latest warning messages (thread-safe)
	 */
	public Queue<String> getWarnQueue() {
		return warnQueue;
	}

	/**
	 * Sets the counters and the error and warning history to zero.
	 */
	public void resetCounters() {
		resetCounters(false);
	}

	/**
	 * Sets the counters to zero; each run starts so.
	 * 
	 * @param keepQueues true: keep the error and warning history
	 */
	public void resetCounters(boolean keepQueues) {
		errorCount.set(0);
		warnCount.set(0);
		importCount.set(0);
		if (!keepQueues) {
			errorQueue.clear();
			warnQueue.clear();
		}
	}

	/**
	 * Clears the job state: counters, history, queued ids and the objects registered by tag.
	 */
	public synchronized void reset() {
		resetCounters(false);
		idQueue.clear();
		tags.clear();
	}

	/**
	 * Queues object ids for the next run.
	 * 
	 * @param ids the ids
	 */
	public void addToIdQueue(String[] ids) {
		for (String id : ids) {
			idQueue.add(id);
		}
	}

	public Queue<String> getIdQueue() {
		return idQueue;
	}

	/**
	 * Takes every queued id out of the queue.
	 * 
	 * @return the ids, empty when none are queued
	 */
	public String[] getIdList() {
		List<String> ret = new ArrayList<String>();
		String id;
		while ((id = idQueue.poll()) != null) {
			ret.add(id);
		}
		return ret.toArray(new String[0]);
	}
}
