/*
 * Starts the whole daemon on a temporary home and checks it end to end. makeHome copies res/conf
 * and rewrites server.xml before each test; the ports the test talks to are then read back from
 * the daemon's config. One test sets an edition and expects FTP, SFTP, HTTP status, the XML import
 * job and a stop over the control socket on port 30200. The other leaves the edition unset and
 * expects the start to be refused and retried.
 */
package eu.fenvatia.ftp4elo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvatia.elo.easyapi.ELOGlobal;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * The daemon started on a temporary home (a copy of res/conf with free loopback ports) and a
 * temporary stand-in folder, and stopped through its control socket.
 */
public class ELOFtpDaemonImplTest {

	@TempDir
	Path home;

	int ftpPort, sftpPort, httpPort;
	ELOFtpDaemonImpl daemon;

	@BeforeEach
	void makeDaemon() throws Exception {
		// makeHome runs before the daemon is built, so the ports read below are the rewritten free
		// ones.
		makeHome(home, xml -> xml);
		daemon = new ELOFtpDaemonImpl();
		ftpPort = daemon.getFtpConfig().getPort();
		sftpPort = daemon.getFtpConfig().getSftpServerSettings().getPort();
		httpPort = daemon.getFtpConfig().getHttpServerSettings().getPort();
	}

	/**
	 * A home for a daemon: a copy of res/conf under home, with free loopback ports, a stand-in
	 * folder under home, the import job's interval 1 s, a repository id of its own (import actions
	 * keep their connections by repository id), the repository password from environment.xml and
	 * the test's own edits of server.xml.
	 */
	static void makeHome(Path home, UnaryOperator<String> edit) throws Exception {
		File conf = home.resolve("res/conf").toFile();
		FileUtils.copyDirectory(new File("res/conf"), conf);
		home.resolve("res/import/xml").toFile().mkdirs();
		File serverXml = new File(conf, "server.xml");
		// The test's own edit runs on the shipped text before the fixed replacements, so it can
		// still match the shipped values.
		String xml = edit.apply(Files.readString(serverXml.toPath())).replace("interval=\"10\"", "interval=\"1\"")
				.replace("id=\"main\"", "id=\"main-" + System.nanoTime() + "\"")
				.replace("userName=\"Administrator\" password=\"admin\"", "userName=\"Administrator\" password=\"%IX_PASSWORD%\"");
		// Each of the four shipped ports gets its own freePort call.
		for (String port : new String[] { "2121", "2222", "8040", "5515" })
			xml = xml.replace("port=\"" + port + "\"", "port=\"" + freePort() + "\"");
		Files.writeString(serverXml.toPath(), xml);
		// Supplies the value for the %IX_PASSWORD% placeholder written into server.xml above.
		Files.writeString(conf.toPath().resolve("environment.xml"), "<environment><variable name='IX_PASSWORD' value='admin'/></environment>");
		System.setProperty("catalina.home", home.toString());
		System.setProperty("ix.standin.dir", home.resolve("standin").toString());
	}

	@AfterEach
	void reset() {
		// The first test sets Edition, and stop sets ShutdownAllConnections; without this reset
		// the next test would start with both.
		resetGlobals();
	}

	static void resetGlobals() {
		ELOFtpGlobals.Edition = null;
		ELOGlobal.ShutdownAllConnections = false;
		System.clearProperty("catalina.home");
		System.clearProperty("ix.standin.dir");
	}

	@Test
	void startsEverythingBehindTheLicenceAndStopsOverTheControlSocket() throws Exception {
		// With Edition set, the start gets past the licence check that the second test, which
		// leaves it null, runs into.
		ELOFtpGlobals.Edition = "Community";
		daemon.start();
		ImportDir job = daemon.getFtpConfig().importdirs().get(0);
		// The import thread may appear only after start returns, hence the wait before anything is
		// checked.
		waitFor(() -> job.getImportDirThread() != null, 20000);

		assertEquals(1, daemon.getRepositories().size());
		// The repository is still reached by its alias "main", even though makeHome gave it an id
		// of its own.
		assertTrue(daemon.getRepositories().get("main").getUserManager().isOnline());

		FTPClient ftp = new FTPClient();
		ftp.connect(InetAddress.getLoopbackAddress(), ftpPort);
		// The login name is the user, the configured "@" delimiter, then the repository alias.
		assertTrue(ftp.login("anna@main", "anna"));
		ftp.disconnect();

		Session ssh = new JSch().getSession("xml", "127.0.0.1", sftpPort);
		ssh.setPassword("admin");
		ssh.setConfig("StrictHostKeyChecking", "no");
		ssh.connect(10000);
		ChannelSftp sftp = (ChannelSftp) ssh.openChannel("sftp");
		sftp.connect(10000);
		assertEquals("/", sftp.pwd());
		ssh.disconnect();

		HttpResponse<String> status = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/status/json"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, status.statusCode());
		assertTrue(status.body().contains("\"xml\""), status.body());

		Path jobDir = Path.of(job.getPath());
		Files.writeString(jobDir.resolve("note.txt"), "hello");
		Files.writeString(jobDir.resolve("note.xml"), "<metadocuments><metadocument><docfile>note.txt</docfile>"
				+ "<key name='Subject'>Greeting</key><key name='Author'>anna</key></metadocument></metadocuments>");
		ELOIXWrapper ix = ((ELOFtpRepositoryImpl) daemon.getRepositories().get("main")).getIxWrapper();
		// note.xml disappears once the import job has handled it; the document is then expected
		// under Imports, then the Author value, then the Subject value.
		waitFor(() -> !Files.exists(jobDir.resolve("note.xml")), 20000);
		assertTrue(ix.lookupRepositoryPath("¶Imports¶anna¶Greeting", "¶", false).length() > 0);

		// The control socket answers "1" to stop. After that, every service port and the control
		// port itself must be closed, and the import thread must end.
		assertEquals("1", sendToControlSocket("stop"));
		waitFor(() -> ELOGlobal.ShutdownAllConnections, 20000);
		for (int port : new int[] { ftpPort, sftpPort, httpPort, 30200 })
			assertFalse(listening(port), "port " + port);
		waitFor(() -> !((Thread) job.getImportDirThread()).isAlive(), 5000);
	}

	@Test
	void withoutLicenceTheBackgroundStartRefusesAndRetries() throws Exception {
		daemon.start();
		Path log = home.resolve("res/log/ftp4elo.log");
		// The log lies under the temporary home and exists only once the daemon writes it; read
		// gives "" until then.
		waitFor(() -> read(log).contains("Retrying to initialize service"), 20000);

		assertTrue(read(log).contains("No license file found"));
		// Without a licence nothing is started: no repositories, no FTP server and nothing
		// listening on the FTP port.
		assertTrue(daemon.getRepositories().isEmpty());
		assertNull(daemon.getFtpServer());
		assertFalse(listening(ftpPort));
		daemon.stop();
	}

	/**
	 * A free port below the kernel's ephemeral range (32768 and up), so that no socket opened later
	 * (the stand-in's content server, clients) is given it before the daemon binds it.
	 */
	static int freePort() {
		while (true) {
			// 20000 plus 0 to 11999 gives ports 20000 to 31999, all below 32768; the probe socket
			// is closed again before the port is returned.
			int port = 20000 + ThreadLocalRandom.current().nextInt(12000);
			try (ServerSocket s = new ServerSocket(port)) {
				return port;
			}
			catch (IOException busy) {
				// try another
			}
		}
	}

	static boolean listening(int port) {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		}
		catch (IOException ex) {
			return false;
		}
	}

	static String sendToControlSocket(String line) throws IOException {
		// Port 30200 is fixed and not rewritten by makeHome; only the first line of the reply is
		// returned.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 30200)) {
			new PrintWriter(s.getOutputStream(), true).println(line);
			return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}

	private static String read(Path file) {
		try {
			// Gives "" for a missing or unreadable file, so waitFor can poll the log before it is
			// written.
			return Files.isRegularFile(file) ? Files.readString(file) : "";
		}
		catch (IOException ex) {
			return "";
		}
	}

	public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// Checked before each 100 ms sleep, so a condition that never holds fails with "timed
			// out" after about millis.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}
}
