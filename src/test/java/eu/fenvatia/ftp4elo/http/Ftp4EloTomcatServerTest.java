/*
 * Starts the web server on a temp home with a configuration written at startup and drives its
 * endpoints over HTTP: status JSON and page, remote job start, config download, file transfer,
 * data gateway queries, XML import and sign-in. One daemon and server serve every test; tests that
 * change shared state (job threads, port offset, trusted hosts, files in import dirs) undo it in
 * finally blocks or right after. Clients sign in with a Basic header for the user in server.xml,
 * with an apikey parameter whose SHA-256 digest is in credentials.json, or as a trusted host.
 */
package eu.fenvatia.ftp4elo.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static eu.fenvatia.ftp4elo.ELOFtpDaemonImplTest.waitFor;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.LockC;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirThreadImpl;
import eu.fenvatia.ftp4elo.activeimport.ImportDirThreadImplTest;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportAction;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportActionTest;
import eu.fenvatia.ftp4elo.security.UserCredential;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.script.ScriptEngine;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.slf4j.LoggerFactory;

/**
 * The web server as the daemon starts it, on a free loopback port, with a temporary home.
 */
class Ftp4EloTomcatServerTest {

	@TempDir
	static Path home;

	/**
	 * Set once in start and used by every test.
	 */
	static ELOFtpDaemonImpl daemon;
	static Ftp4EloTomcatServer server;
	static String base;
	static final HttpClient http = HttpClient.newHttpClient();
	/** A URL of its own, so this class gets a fresh stand-in repository. */
	static final String URL = "http://127.0.0.1/ix-http-test-" + System.nanoTime() + "/ix";

	@BeforeAll
	static void start() throws Exception {
		// Binding port 0 yields a free port; the probe socket is closed so the server can bind it.
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		// Paths in server.xml such as ../import/job1 are relative to this conf dir, which is why
		// the import dirs are created under res/import.
		Path conf = Files.createDirectories(home.resolve("res/conf"));
		Files.createDirectories(home.resolve("res/import/job1"));
		Files.createDirectories(home.resolve("res/import/xml"));
		System.setProperty("ix.standin.dir", Files.createDirectories(home.resolve("standin")).toString());
		// Rule 'basic' maps the Subject key to SUBJECT and files entries under Imports; the XML
		// import test finds its entry at ¶Imports¶Posted this way.
		Files.writeString(conf.resolve("importrules.xml"), "<importrules><rule name='basic' docType='Basic entry' shortName='SUBJECT'>"
				+ "<mapping source='{Subject}' destination='SUBJECT'/><structure><element displayName='Imports'/></structure></rule></importrules>");
		// The project's logback.xml is copied in, so the conf dir holds it for the config.zip
		// test.
		Files.copy(Paths.get("res/conf/logback.xml"), conf.resolve("logback.xml"));
		// HTTP listens on the probed port with an admin user; job1 runs the recording action, xml
		// runs XMLImportAction with the rules above, both with a long interval so tests trigger
		// them; one repository and one SQLite data source complete the setup.
		Files.writeString(conf.resolve("server.xml"), "<server>"
				+ "<http enabled=\"true\" port=\"" + port + "\" httpConnectorEnabled=\"true\" serverRoot=\"../tomcat\" userName=\"admin\" password=\"secret\"/>"
				+ "<importDirs><importDir alias=\"job1\" path=\"../import/job1\" interval=\"3600\"><actions>"
				+ "<action class=\"" + ImportDirThreadImplTest.RecordingAction.class.getName() + "\"><param name=\"name\">run</param></action>"
				+ "</actions></importDir>"
				+ "<importDir alias=\"xml\" path=\"../import/xml\" interval=\"3600\"><actions><action class=\"" + XMLImportAction.class.getName() + "\">"
				+ "<param name=\"importrulesfile\">importrules.xml</param></action></actions></importDir></importDirs>"
				+ "<repositories><repository alias=\"main\" url=\"" + URL + "\" userName=\"Administrator\" password=\"admin\"/></repositories>"
				+ "<dataSources><dataSource name=\"db\" url=\"jdbc:sqlite:" + home.resolve("db.sqlite") + "\"/></dataSources></server>");
		// Only the SHA-256 digest of the API key is stored; user ci gets both the admin and
		// xmlImporter roles.
		Files.writeString(conf.resolve("credentials.json"), "{\"apiKeys\":[{\"userName\":\"ci\",\"passwordDigest\":\""
				+ DigestUtils.sha256Hex("key1") + "\",\"roles\":[\"admin\",\"xmlImporter\"]}]}");
		// catalina.home must point at the temp home before the daemon and server are built.
		System.setProperty("catalina.home", home.toString());
		daemon = new ELOFtpDaemonImpl();
		server = new Ftp4EloTomcatServer(daemon.getConfigStore(), daemon);
		server.start();
		base = "http://127.0.0.1:" + port;
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/**
	 * A Basic header is added only for a non-null user, so null tests anonymous access.
	 */
	static HttpResponse<String> get(String path, String user, String password) throws Exception {
		HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(base + path));
		if (user != null) {
			rb.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
		return http.send(rb.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Import dirs keep their server.xml order, so index 0 is job1.
	 */
	static ImportDir job1() {
		return daemon.getFtpConfig().importdirs().get(0);
	}

	@Test
	void statusJsonListsImportJobsWithTheirCounters() throws Exception {
		// One pending .xml and one .xml.err file, counted as one file and one error file.
		Path dir = Paths.get(job1().getPath());
		Files.writeString(dir.resolve("a.xml"), "<x/>");
		Files.writeString(dir.resolve("b.xml.err"), "<x/>");
		try {
			HttpResponse<String> resp = get("/status/json", "admin", "secret");
			assertEquals(200, resp.statusCode());
			JsonObject job = JsonParser.parseString(resp.body()).getAsJsonObject().getAsJsonArray("importjobs").get(0).getAsJsonObject();
			assertEquals("job1", job.get("alias").getAsString());
			assertEquals(1, job.get("fileCount").getAsInt());
			assertEquals(1, job.get("errorFileCount").getAsInt());
			// An error file alone is enough to report the job as Error.
			assertEquals("Error", job.get("status").getAsString());
		} finally {
			// Removed in finally so later tests see an empty job directory.
			Files.delete(dir.resolve("a.xml"));
			Files.delete(dir.resolve("b.xml.err"));
		}
	}

	@Test
	void statusPageFillsItsTableFromTheStatusJson() throws Exception {
		// The page's inline scripts run in Nashorn against a fake document whose table records
		// each inserted row and cell.
		String page = get("/status", "admin", "secret").body();
		ScriptEngine js = new NashornScriptEngineFactory().getScriptEngine();
		js.eval("var rows = [], document = { getElementById: function() { return { insertRow: function() {"
				+ " var tr = { cells: [], insertCell: function() { var td = {}; tr.cells.push(td); return td; } }; rows.push(tr); return tr; } }; } };");
		// Lazy matching with DOTALL takes each script block on its own, even across lines.
		for (Matcher m = Pattern.compile("<script language=\"JavaScript\">(.*?)</script>", Pattern.DOTALL).matcher(page); m.find();) {
			js.eval(m.group(1));
		}
		// Four rows, the third and fourth starting with the job aliases in configuration order.
		assertEquals("4 job1 xml", js.eval("rows.length + ' ' + rows[2].cells[0].textContent + ' ' + rows[3].cells[0].textContent"));
	}

	@Test
	void portOffsetMovesTheHttpPortAndTheLogHoldsNoDigest() throws Exception {
		// Captures the server's log to prove the admin password's digest is never logged.
		ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
		log.start();
		((Logger) LoggerFactory.getLogger(Ftp4EloTomcatServer.class)).addAppender(log);
		// With offset 1 a second server listens one port above the base; setPortOffset(null) in
		// finally restores it.
		daemon.setPortOffset(1);
		Ftp4EloTomcatServer moved = new Ftp4EloTomcatServer(daemon.getConfigStore(), daemon);
		try {
			moved.start();
			String start = "http://127.0.0.1:" + (URI.create(base).getPort() + 1) + "/start";
			// An unauthenticated 401 shows the moved server answers on the shifted port.
			assertEquals(401, http.send(HttpRequest.newBuilder(URI.create(start)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
			assertFalse(log.list.stream().anyMatch(e -> e.getFormattedMessage().contains(DigestUtils.sha256Hex("secret"))));
		} finally {
			moved.stop();
			daemon.setPortOffset(null);
			((Logger) LoggerFactory.getLogger(Ftp4EloTomcatServer.class)).detachAppender(log);
		}
	}

	@Test
	void runjobRunsAStartedJobAndAnswersAnUnknownJobWith404() throws Exception {
		// The recorded calls list is static and shared, so it is cleared first.
		ImportDirThreadImplTest.calls.clear();
		ImportDirThreadImpl thread = new ImportDirThreadImpl(job1());
		thread.start();
		job1().setImportDirThread(thread);
		try {
			// Waits until the thread sits in a timed wait, so it is started and idle when the
			// request comes.
			waitFor(() -> thread.getState() == Thread.State.TIMED_WAITING, 20000);
			// JOB1 still finds the job aliased job1.
			HttpResponse<String> resp = get("/remotecontrol/runjob?jobname=JOB1", "admin", "secret");
			assertEquals(200, resp.statusCode(), resp.body());
			waitFor(() -> !ImportDirThreadImplTest.calls.isEmpty(), 5000);
			assertEquals(List.of("job1:run"), ImportDirThreadImplTest.calls);

			resp = get("/remotecontrol/runjob?jobname=nojob", "admin", "secret");
			assertEquals(404, resp.statusCode());
			// An unknown job gets 404 and a JSON message naming it.
			assertEquals("{\"message\": \"Unknown import job nojob\"}", resp.body());
			assertEquals(401, get("/remotecontrol/runjob?jobname=job1", null, null).statusCode());
		} finally {
			// Shut down and unregistered so other tests see job1 without a thread.
			thread.shutdown();
			job1().setImportDirThread(null);
		}
	}

	@Test
	void configZipHoldsTheConfDirForAnAdminOnly() throws Exception {
		// Anonymous access is refused; key1 carries the admin role.
		assertEquals(401, get("/config.zip", null, null).statusCode());

		HttpResponse<byte[]> resp = http.send(HttpRequest.newBuilder(URI.create(base + "/config.zip?apikey=key1")).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, resp.statusCode());
		List<String> names = new ArrayList<String>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(resp.body()))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				names.add(e.getName());
			}
		}
		assertTrue(names.containsAll(List.of("logback.xml", "server.xml")), names.toString());
		// credentials.json lies in the conf dir but is left out of the archive.
		assertFalse(names.contains("credentials.json"));
	}

	@Test
	void uploadThenDownloadThroughTransfer() throws Exception {
		String auth = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));
		// PUT creates the in subdirectory under job1's path and answers 201.
		HttpResponse<String> put = http.send(HttpRequest.newBuilder(URI.create(base + "/transfer/job1/in/a.txt"))
				.header("Authorization", auth).PUT(HttpRequest.BodyPublishers.ofString("hello")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(201, put.statusCode());
		assertEquals("hello", Files.readString(Paths.get(job1().getPath(), "in", "a.txt")));

		assertEquals("hello", get("/transfer/job1/in/a.txt", "admin", "secret").body());
		// A directory listing names the subdirectory with a trailing slash.
		assertTrue(get("/transfer/job1/", "admin", "secret").body().contains("in/"));
		assertEquals(401, get("/transfer/job1/in/a.txt", null, null).statusCode());
		// The file goes first, since only an empty directory can be deleted.
		Files.delete(Paths.get(job1().getPath(), "in", "a.txt"));
		Files.delete(Paths.get(job1().getPath(), "in"));
	}

	@Test
	void dataGatewayRunsANamedQueryWithAParameter() throws Exception {
		// Creates the table in the SQLite file the data source db points to.
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + home.resolve("db.sqlite"));
				Statement st = db.createStatement()) {
			st.executeUpdate("CREATE TABLE customers (name TEXT, city TEXT)");
			st.executeUpdate("INSERT INTO customers VALUES ('ACME', 'Berlin'), ('Umbrella', 'Paris')");
		}
		Path queries = Files.createDirectories(home.resolve("res/conf/Queries"));
		// Query files sit in conf/Queries; {city} is filled from the request parameter of the same
		// name.
		Files.writeString(queries.resolve("customers.sql"), "SELECT name, city FROM customers WHERE city = {city}");

		HttpResponse<String> resp = get("/sdg/sdg?query=customers.sql&city=Berlin&apikey=key1", null, null);
		assertEquals(200, resp.statusCode(), resp.body());
		assertEquals("[{\"name\":\"ACME\",\"city\":\"Berlin\"}]", resp.body());
		// A query name that leaves the Queries directory gets 404.
		assertEquals(404, get("/sdg/sdg?query=../server.xml&apikey=key1", null, null).statusCode());
	}

	@Test
	void xmlimportStoresThePostedMetaFileThroughAStartedJob() throws Exception {
		ImportDir xml = daemon.getFtpConfig().importdirs().get(1);
		// The posted docfile names scan.txt, which must lie in the job's directory.
		Files.writeString(Paths.get(xml.getPath(), "scan.txt"), "scanned");
		HttpRequest post = HttpRequest.newBuilder(URI.create(base + "/xmlimport?jobname=xml&apikey=key1")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("<metadocuments><metadocument><docfile>scan.txt</docfile><key name='Subject'>Posted</key></metadocument></metadocuments>")).build();
		// With no thread running for the job, the post is refused with 404.
		assertEquals(404, http.send(post, HttpResponse.BodyHandlers.ofString()).statusCode());

		ImportDirThreadImpl thread = new ImportDirThreadImpl(xml);
		thread.start();
		xml.setImportDirThread(thread);
		try {
			HttpResponse<String> resp = http.send(post, HttpResponse.BodyHandlers.ofString());
			assertEquals(200, resp.statusCode(), resp.body());
			// The answer is JSON holding the new entry's objectId.
			String objectId = JsonParser.parseString(resp.body()).getAsJsonObject().get("objectId").getAsString();

			// The entry sits under Imports from the rule's structure, named by the Subject key;
			// its GUID must equal the returned objectId.
			ELOIXWrapper ix = XMLImportActionTest.repository(URL);
			assertEquals(objectId, ix.getIx().ix().checkoutSord(ix.lookupRepositoryPath("¶Imports¶Posted", "¶", false), EditInfoC.mbSord, LockC.NO).getSord().getGuid());
		} finally {
			thread.shutdown();
			xml.setImportDirThread(null);
		}
	}

	@Test
	void basicApiTokenAndTrustedHostSignIn() throws Exception {
		// No header and a wrong password both get 401; the admin credentials from server.xml open
		// the start page, which links to the status JSON.
		assertEquals(401, get("/start", null, null).statusCode());
		assertEquals(401, get("/start", "admin", "wrong").statusCode());
		assertTrue(get("/start", "admin", "secret").body().contains("/status/json"));
		assertEquals(200, get("/status/json?apikey=key1", null, null).statusCode());
		// An unknown API key is refused.
		assertEquals(401, get("/status/json?apikey=key2", null, null).statusCode());

		// A trusted host is matched by the client's address as user name; with the admin role,
		// /status opens without credentials. The list is cleared in finally.
		UserCredential host = new UserCredential();
		host.setUserName("127.0.0.1");
		host.getRoles().add("admin");
		daemon.getConfigStore().getCredentials().getTrustedHosts().add(host);
		try {
			assertEquals(200, get("/status", null, null).statusCode());
		} finally {
			daemon.getConfigStore().getCredentials().getTrustedHosts().clear();
		}
	}
}
