/*
 * Checks the task scheduler end to end. Each test writes a server XML into the temp folder and
 * loads it, then starts the runner and flags a task or import dir to run now. It waits for that
 * run and then checks the task's log file or what the run left behind. BlockingAction and the
 * tests share the static counter and latch, and the runner is stopped after every test.
 */
package eu.fenvatia.ftp4elo.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static eu.fenvatia.ftp4elo.ELOFtpDaemonImplTest.waitFor;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskRunnerTest {

	/**
	 * The configuration names the action only by class, so the test cannot hold the instance and
	 * reads its runs through this static counter.
	 */
	static final AtomicInteger runs = new AtomicInteger();
	/**
	 * The count is 1, so one countDown opens it, and it then stays open for every later await in
	 * the same JVM.
	 */
	static final CountDownLatch release = new CountDownLatch(1);

	/** counts its runs and waits until the test releases it */
	public static class BlockingAction extends ActionBase {
		@Override
		public boolean execute(ImportDir importDir, ImportAction action)
		{
			runs.incrementAndGet();
			try {
				// Returns true when the test releases the latch within 30 seconds and false on
				// timeout, and the runner takes that as the action's result.
				return release.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				return false;
			}
		}

		@Override
		public void destroy()
		{
		}
	}

	@TempDir
	File tmp;

	final TaskRunner runner = new TaskRunner();

	/**
	 * Stops the runner after each test, so a started runner does not carry over into the next
	 * test.
	 */
	@AfterEach
	void stop()
	{
		runner.stop();
	}

	private ELOFtpConfig load(String body) throws Exception
	{
		File xml = new File(tmp, "server.xml");
		// Wraps the body in the server root, so each test writes only the elements it needs.
		Files.write(xml.toPath(), ("<server>" + body + "</server>").getBytes(StandardCharsets.UTF_8));
		return ELOFtpConfig.fromXmlFile(xml);
	}

	/** starts the runner with the configuration's tasks, runs the only task now and returns its log */
	private String runTask(String body) throws Exception
	{
		// Only the first task is used, and the checks below expect exactly one log file under
		// tmp/logs.
		TaskItem task = load(body).getTasks().get(0);
		runner.start();
		// The flag is set after start; waitFor then polls until the runner records a finish time,
		// for at most 30000 ms.
		task.setRunImmediately(true);
		waitFor(() -> task.getLastFinishTime() != null, 30000);
		File[] logs = new File(tmp, "logs").listFiles();
		assertEquals(1, logs.length);
		// The #yyyy part of the configured log name turns into four digits, and the file name is
		// the assertion's message.
		assertTrue(logs[0].getName().matches("task_\\d{4}\\.log"), logs[0].getName());
		return new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void programTaskWritesItsOutputToTheTaskLog() throws Exception
	{
		// the log's folder does not exist yet
		String log = runTask("<tasks><task name=\"echo\" exeFileName=\"/bin/echo\" arguments=\"hello 'task log'\" logFileName=\""
				+ tmp + "/logs/task_#yyyy.log\"/></tasks>");

		// The arguments are split as a shell would split them, so 'task log' stays one argument
		// and echo prints "hello task log" on a line of its own.
		assertTrue(log.contains("\nhello task log\n"), log);
		assertTrue(log.contains("Errors:   0"), log);
	}

	@Test
	void scriptTaskRunsWithItsArguments() throws Exception
	{
		File script = new File(tmp, "task.js");
		// The script prints only when exactly two arguments arrive, so the log line proves that
		// the XML-decoded "two words" stayed a single argument.
		Files.write(script.toPath(), "if (arguments.length == 2) print('args: ' + arguments[0] + '|' + arguments[1]);".getBytes(StandardCharsets.UTF_8));

		String log = runTask("<tasks><task name=\"js\" exeFileName=\"" + script + "\" arguments=\"one &quot;two words&quot;\" logFileName=\""
				+ tmp + "/logs/task_#yyyy.log\"/></tasks>");

		assertTrue(log.contains("args: one|two words"), log);
		assertTrue(log.contains("Errors:   0"), log);
	}

	@Test
	void backupCopiesFoldersToTheTargetWithRsync() throws Exception
	{
		Path keys = Files.createDirectories(tmp.toPath().resolve("keys"));
		// Creates the key pairs client and host without a passphrase, each with its .pub file;
		// ssh-keygen must be on the PATH.
		for (String name : new String[] { "client", "host" })
			assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "ecdsa", "-N", "", "-f", keys.resolve(name).toString()).inheritIO().start().waitFor());
		Path source = Files.createDirectories(tmp.toPath().resolve("data/invoices"));
		Files.write(source.resolve("a.txt"), "invoice".getBytes(StandardCharsets.UTF_8));
		Path target = Files.createDirectories(tmp.toPath().resolve("target"));

		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system choose a free port, which getPort returns once the server has
		// started.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new FileKeyPairProvider(keys.resolve("host")));
		// Only the client's public key is accepted for login.
		sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(keys.resolve("client.pub")));
		// Runs each command the client sends as a local process, so the rsync started over ssh is
		// the local rsync.
		sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		sshd.start();
		// ssh checks the host key strictly: make it known for the test's run only
		Path knownHosts = Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts2");
		// Keeps the earlier content, or null when there was no file, so that finally can restore
		// it.
		byte[] knownBefore = Files.isRegularFile(knownHosts) ? Files.readAllBytes(knownHosts) : null;
		boolean sshDirBefore = Files.isDirectory(knownHosts.getParent());
		try {
			Files.createDirectories(knownHosts.getParent());
			Files.write(knownHosts, ("\n[127.0.0.1]:" + sshd.getPort() + " " + new String(Files.readAllBytes(keys.resolve("host.pub")), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);

			// The private key goes in as Base64 of the client key file, and each source folder
			// stands on its own line inside backup.
			String log = runTask("<backupTargets><backupTarget id=\"nas\" serverUrl=\"ssh://127.0.0.1:" + sshd.getPort() + "/\" userName=\"backup\"><privateKey>"
					+ Base64.getEncoder().encodeToString(Files.readAllBytes(keys.resolve("client"))) + "</privateKey></backupTarget></backupTargets>"
					+ "<tasks><task name=\"backup\" logFileName=\"" + tmp + "/logs/task_#yyyy.log\"><backup targetId=\"nas\" destinationDirectory=\"" + target + "\">\n"
					+ source + "\n</backup></task></tasks>");

			// The folder itself is copied, so a.txt ends up at target/invoices/a.txt.
			assertEquals("invoice", new String(Files.readAllBytes(target.resolve("invoices/a.txt")), StandardCharsets.UTF_8), log);
			assertTrue(log.contains("Errors:   0"), log);
		} finally {
			// Restores or deletes known_hosts and the .ssh folder even when the test fails.
			if (knownBefore == null)
				Files.delete(knownHosts);
			else
				Files.write(knownHosts, knownBefore);
			if (!sshDirBefore)
				Files.delete(knownHosts.getParent());
			sshd.stop(true);
		}
	}

	@Test
	void importDirFlaggedToRunNowRunsOnce() throws Exception
	{
		ImportDir dir = load("<importDirs><importDir alias=\"job\" path=\"" + tmp + "\" interval=\"0\"><actions><action class=\""
				+ BlockingAction.class.getName() + "\"/></actions></importDir></importDirs>").importdirs().get(0);
		runner.start();
		// what the daemon's background start does for a job without its own thread
		runner.register(dir);

		// Both start and register come before the flag is set.
		dir.setRunImmediately(true);
		waitFor(() -> runs.get() == 1, 30000);
		// While execute blocks, the dir still counts as running and its flag is already cleared,
		// so the flag cannot start a second run.
		assertTrue(runner.isTaskRunning(dir));
		assertFalse(dir.isRunImmediately());

		release.countDown();
		waitFor(() -> !runner.isTaskRunning(dir), 30000);
		// Gives the runner 1.5 s in which a second run would show up if the flag had stayed set;
		// runs must still be 1.
		Thread.sleep(1500);
		assertEquals(1, runs.get());
		assertEquals(0, dir.getErrorCount());
	}

	@Test
	void scheduleIsDueAtItsDailyTimesAcrossMidnight()
	{
		LocalDateTime late = LocalDateTime.of(2024, 5, 1, 23, 59, 30);
		// The window 23:59:30 to 00:00:10 crosses midnight and holds 00:00, so the schedule is
		// due; 00:01 lies after the window. In the third case the window 07:59:30 to 08:00:10
		// holds 08:00, and both ";" and "," work as separators.
		assertTrue(TaskRunner.isDue("8:00; 00:00", late, late.plusSeconds(40)));
		assertFalse(TaskRunner.isDue("8:00; 00:01", late, late.plusSeconds(40)));
		assertTrue(TaskRunner.isDue("07:30,08:00", late.plusHours(8), late.plusHours(8).plusSeconds(40)));
	}
}
