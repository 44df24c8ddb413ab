/*
 * Keeps one scheduled task for each loaded rule set, runs rules through the script helper and
 * tracks the status of each rule. start loads everything once. stop cancels the tasks, shuts down
 * the executor and closes the library class loader. reload rebuilds the class loader, the template
 * script and the rule states from scratch. States live in a concurrent map keyed by lowercased
 * rule name. Methods that change the map or the schedules are synchronized on the runtime, but
 * lookups and manual triggers are not.
 */
package eu.fenvatia.elo.easyapi.automationservice;

import eu.fenvatia.elo.easyapi.ELOScriptHost;

import java.io.File;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AutomationServiceRuntime
{
	private final ELOScriptHost scriptHost;
	private final AutomationServiceScript asScript;
	private ScheduledExecutorService scheduler;

	/**
	 * A read-only view that callers receive. The runtime writes these fields through the RuleState
	 * subclass.
	 */
	public static class RuleStatus
	{
		protected String ruleName;
		protected String displayName;
		protected String interval;
		protected boolean paused;
		protected boolean running;
		protected Date lastRun;
		protected String lastError;

		public String getRuleName() {
			return ruleName;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getInterval() {
			return interval;
		}

		public boolean isPaused() {
			return paused;
		}

		public boolean isRunning() {
			return running;
		}

		public Date getLastRun() {
			return lastRun;
		}

		public String getLastError() {
			return lastError;
		}
	}

	private static class RuleState extends RuleStatus
	{
		private AutomationServiceRuleSet ruleSet;
		private ScheduledFuture<?> future;
	}

	private final Map<String, RuleState> states = new ConcurrentHashMap<>();
	private volatile boolean started;

	private volatile URLClassLoader classLoader;
	private final File javaCacheDir;

	public AutomationServiceRuntime(ELOScriptHost scriptHost, String asBaseGuid, File workDir) {
		this.scriptHost = scriptHost;
		this.asScript = new AutomationServiceScript(scriptHost, asBaseGuid);
		// All rules share four threads, so at most four rules run on schedule at the same time.
		this.scheduler = Executors.newScheduledThreadPool(4);
		this.javaCacheDir = new File(workDir, "as-java");
	}

	public synchronized void start() throws Exception {
		if (started)
			return;
		// stop shuts the executor down, and scheduling on a shut-down executor is rejected, so a
		// restart needs a fresh executor.
		if (scheduler.isShutdown())
			scheduler = Executors.newScheduledThreadPool(4);
		reload();
		started = true;
	}

	public synchronized void stop() {
		for (RuleState s : states.values()) {
			cancelFuture(s);
		}
		states.clear();
		// shutdownNow also tries to interrupt runs in progress, while cancelFuture lets them
		// finish.
		scheduler.shutdownNow();
		try {
			if (classLoader != null)
				classLoader.close();
		} catch (Exception ex) {
			scriptHost.m_logger.warn("Error closing AS class loader", ex);
		}
		started = false;
	}

	public synchronized void reload() throws Exception {
		// cancel old
		for (RuleState s : states.values())
			cancelFuture(s);
		states.clear();

		// reload java libraries
		if (classLoader != null) {
			try {
				classLoader.close();
			} catch (Exception ex) {
				scriptHost.m_logger.warn("Error closing old AS class loader", ex);
			}
		}

		classLoader = asScript.loadJavaLibraries(javaCacheDir);
		scriptHost.setScriptClassLoader(classLoader);

		// build script code
		asScript.buildAsTemplateScript();

		// load rulesets
		List<AutomationServiceRuleSet> allRuleSets = asScript.loadRuleSets();
		for (AutomationServiceRuleSet ruleSet : allRuleSets) {
			RuleState s = createState(ruleSet);
			states.put(s.ruleName.toLowerCase(), s);
			scheduleRuleState(s);
		}
	}

	public synchronized void reloadRule(String ruleName) throws Exception {
		RuleState st = state(ruleName);

		// reload rule sets from repository
		List<AutomationServiceRuleSet> allRuleSets = asScript.loadRuleSets();
		AutomationServiceRuleSet fresh = null;
		for (AutomationServiceRuleSet rs : allRuleSets) {
			if (rs.getSourceName() != null && rs.getSourceName().equalsIgnoreCase(st.ruleName)) {
				fresh = rs;
				break;
			}
		}
		if (fresh == null)
			throw new IllegalArgumentException("Rule no longer exists in repository: " + ruleName);

		cancelFuture(st);

		RuleState replacement = createState(fresh);
		// carry over runtime state
		replacement.lastError = st.lastError;
		replacement.lastRun = st.lastRun;
		replacement.paused = st.paused;

		states.put(replacement.ruleName.toLowerCase(), replacement);
		scheduleRuleState(replacement);
	}

	public List<RuleStatus> getRuleStatuses() {
		List<RuleStatus> ret = new ArrayList<>();

		Map<String, RuleState> sorted = new LinkedHashMap<>();
		// Entries are sorted by lowercased key. The list holds the live state objects, not copies,
		// so callers see later changes.
		for (String s : states.keySet().stream().sorted().toList())
			sorted.put(s, states.get(s));

		ret.addAll(sorted.values());

		return ret;
	}

	public RuleStatus getRuleStatus(String name) {
		if (name == null)
			return null;
		// Not synchronized. An unknown name gives null here, where state throws.
		return states.get(name.toLowerCase());
	}

	public synchronized void setPaused(String ruleName, boolean paused) {
		RuleState st = state(ruleName);
		st.paused = paused;

		// Unpausing reschedules, so the next run waits one full interval.
		if (paused)
			cancelFuture(st);
		else
			scheduleRuleState(st);
	}

	/**
	 * Runs on the caller's thread and ignores the pause flag. It returns silently when the rule is
	 * already running, and exceptions reach the caller.
	 */
	public void triggerRule(String ruleName) throws Exception {
		RuleState st = state(ruleName);
		runRule(st);
	}

	private void scheduleRuleState(RuleState st) {
		cancelFuture(st);

		if (st.paused)
			return;

		long seconds = parseIntervalSeconds(st.interval);
		if (seconds <= 0)
			return;

		// fixed delay: the next run starts only after the previous one has finished
		st.future = scheduler.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					runRule(st);
				} catch (Exception ex) {
					scriptHost.m_logger.error("Error running rule " + st.ruleName + ": ", ex);
				}
			}
		}, seconds, seconds, TimeUnit.SECONDS);
	}

	private RuleState createState(AutomationServiceRuleSet ruleSet) {
		RuleState s = new RuleState();
		s.ruleSet = ruleSet;
		// A non-blank source name wins, otherwise the parsed name is used. If both are null, the
		// key's toLowerCase call in reload throws.
		s.ruleName = (ruleSet.getSourceName() != null && ruleSet.getSourceName().trim().length() != 0)
				? ruleSet.getSourceName()
				: ruleSet.getName();
		s.displayName = (ruleSet.getName() != null && ruleSet.getName().trim().length() != 0)
				? ruleSet.getName()
				: s.ruleName;
		s.interval = ruleSet.getInterval();
		s.paused = false;
		return s;
	}

	private void runRule(RuleState st) throws Exception {
		// The check-and-set under the state's lock keeps a scheduled run and a manual run from
		// overlapping: the second caller just returns.
		synchronized (st) {
			if (st.running)
				return;
			st.running = true;
		}

		try {
			scriptHost.m_logger.info("Executing AS rule " + st.ruleName);
			asScript.executeRule(st.ruleName);
			// lastRun is stamped on failure too, and only a successful run clears lastError.
			st.lastRun = new Date();
			st.lastError = null;
		} catch (Exception ex) {
			st.lastRun = new Date();
			st.lastError = ex.getMessage();
			throw ex;
		} finally {
			st.running = false;
		}
	}

	private RuleState state(String ruleName) {
		if (ruleName == null || ruleName.trim().length() == 0)
			throw new IllegalArgumentException("ruleName required");
		RuleState st = states.get(ruleName.toLowerCase());
		if (st == null)
			throw new IllegalArgumentException("Unknown rule: " + ruleName);
		return st;
	}

	private void cancelFuture(RuleState st) {
		if (st.future != null) {
			// false lets a run in progress finish and drops only future runs.
			st.future.cancel(false);
			st.future = null;
		}
	}

	private long parseIntervalSeconds(String interval) {
		if (interval == null || interval.trim().length() == 0)
			return 0;

		String v = interval.trim().toLowerCase();
		try {
			// "ms" is checked before "s" because it also ends with s. Milliseconds are divided by
			// 1000 and floored at one second: 1500ms gives 1, and 500ms gives max(1, 0) = 1.
			if (v.endsWith("ms"))
				return Math.max(1, Long.parseLong(v.substring(0, v.length() - 2).trim()) / 1000);
			if (v.endsWith("s"))
				return Long.parseLong(v.substring(0, v.length() - 1).trim());
			// For example, 5m gives 300, 2h gives 7200 and 1d gives 86400, while a bare 90 means
			// 90 seconds.
			if (v.endsWith("m"))
				return Long.parseLong(v.substring(0, v.length() - 1).trim()) * 60;
			if (v.endsWith("h"))
				return Long.parseLong(v.substring(0, v.length() - 1).trim()) * 60 * 60;
			if (v.endsWith("d"))
				return Long.parseLong(v.substring(0, v.length() - 1).trim()) * 60 * 60 * 24;
			// plain seconds
			return Long.parseLong(v);
		} catch (Exception ex) {
			scriptHost.m_logger.warn("Cannot parse AS interval: " + interval + " (rule will not be scheduled)");
			return 0;
		}
	}
}
