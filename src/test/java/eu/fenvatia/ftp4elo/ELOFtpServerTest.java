/*
 * Starts one ELOFtpDaemonImpl for the whole class in a temporary home laid out by
 * ELOFtpDaemonImplTest.makeHome, with an FTPS keystore made by keytool. Every test then talks FTP,
 * explicit FTPS or SFTP to that same daemon. Stored documents and changed settings therefore
 * persist into the following tests, so the tests use distinct paths, and changed settings are
 * reset in finally. The helpers assert on the server reply and attach the reply string to each
 * assertion, so a failure shows what the server answered.
 */
package eu.fenvatia.ftp4elo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.sftp.SftpServerSettings;
import eu.fenvatia.ftp4elo.sftpserver.SftpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * FTP, FTPS and SFTP against the daemon (started as ELOFtpDaemonImplTest starts it) and the
 * repository stand-in, with the seed's users.
 */
public class ELOFtpServerTest {

	@TempDir
	static Path home;

	static ELOFtpDaemonImpl daemon;

	@BeforeAll
	static void startDaemon() throws Exception {
		Path conf = home.resolve("res/conf");
		Files.createDirectories(conf);
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-keystore", conf.resolve("ftps.p12").toString(), "-storetype", "PKCS12", "-storepass", "secret12",
				"-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// Adds the keystore attributes by plain string replacement, so the seed XML must contain
		// the text "<ftp ".
		ELOFtpDaemonImplTest.makeHome(home, xml -> xml.replace("<ftp ", "<ftp keystoreFile=\"ftps.p12\" keystorePassword=\"secret12\" "));
		daemon = new ELOFtpDaemonImpl();
		// Set before start so the daemon starts with this edition; stopDaemon resets the globals
		// afterwards.
		ELOFtpGlobals.Edition = "Community";
		daemon.start();
		// Waits up to 20 s for the first import dir thread, so tests that touch the import tree
		// find it running.
		ELOFtpDaemonImplTest.waitFor(() -> daemon.getFtpConfig().importdirs().get(0).getImportDirThread() != null, 20000);
	}

	@AfterAll
	static void stopDaemon() throws Exception {
		daemon.stop();
		ELOFtpDaemonImplTest.resetGlobals();
	}

	private static FTPClient login(String user, String password) throws Exception {
		FTPClient ftp = new FTPClient();
		ftp.connect(InetAddress.getLoopbackAddress(), daemon.getFtpConfig().getPort());
		assertTrue(ftp.login(user, password), ftp.getReplyString());
		// Passive mode makes the client open the data connections to the daemon.
		ftp.enterLocalPassiveMode();
		// Binary type keeps the stored and retrieved bytes exactly as sent.
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		return ftp;
	}

	private static void store(FTPClient ftp, String path, String text) throws Exception {
		assertTrue(ftp.storeFile(path, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))), ftp.getReplyString());
	}

	private static String retrieve(FTPClient ftp, String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile(path, out), ftp.getReplyString());
		return out.toString(StandardCharsets.UTF_8);
	}

	private static List<String> names(FTPClient ftp, String path) throws Exception {
		FTPFile[] files = ftp.listFiles(path);
		// listFiles also gives an empty array when the command fails, so the reply code below 300
		// is what tells an empty folder apart from an error.
		assertTrue(ftp.getReplyCode() < 300, ftp.getReplyString());
		return Arrays.stream(files).map(FTPFile::getName).toList();
	}

	@Test
	void loginWithAndWithoutAliasAndWrongPassword() throws Exception {
		// A user name with an "@main" suffix and a bare user name both log in. A wrong password
		// fails, and so does an unknown suffix such as "@nowhere".
		login("anna@main", "anna").disconnect();
		FTPClient ftp = login("bernd", "bernd");
		assertEquals("/", ftp.printWorkingDirectory());
		// The root of a session lists the daemon's top-level virtual folders.
		assertTrue(names(ftp, "/").containsAll(List.of("archive", "chaos", "postbox", "administration", "import")));
		ftp.disconnect();

		// The failed logins run on a fresh, unauthenticated connection.
		ftp = new FTPClient();
		ftp.connect(InetAddress.getLoopbackAddress(), daemon.getFtpConfig().getPort());
		assertFalse(ftp.login("anna@main", "wrong"));
		assertFalse(ftp.login("anna@nowhere", "anna"));
		ftp.disconnect();
	}

	@Test
	void explicitTls() throws Exception {
		// false selects explicit TLS: the client upgrades the plain control connection on the
		// normal port. The accept-all trust manager lets the self-signed certificate pass.
		FTPSClient ftps = new FTPSClient(false);
		ftps.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
		ftps.connect(InetAddress.getLoopbackAddress(), daemon.getFtpConfig().getPort());
		assertTrue(ftps.login("anna@main", "anna"), ftps.getReplyString());
		// PBSZ 0 and then PROT P make the data connections encrypted as well. PROT is only
		// accepted after PBSZ.
		ftps.execPBSZ(0);
		ftps.execPROT("P");
		ftps.enterLocalPassiveMode();
		store(ftps, "/postbox/anna/tls.txt", "secret");
		assertEquals("secret", retrieve(ftps, "/postbox/anna/tls.txt"));
		ftps.disconnect();
	}

	@Test
	void archiveDocumentsVersionsAndChaos() throws Exception {
		FTPClient ftp = login("anna@main", "anna");
		store(ftp, "/archive/report.txt", "first");
		assertTrue(names(ftp, "/archive").contains("report.txt"));
		// Storing again under the same name adds a version; retrieving returns the latest content.
		store(ftp, "/archive/report.txt", "second");
		assertEquals("second", retrieve(ftp, "/archive/report.txt"));

		// Listing /chaos gives nothing, yet a document is still reachable there under its
		// repository id.
		assertEquals(List.of(), names(ftp, "/chaos"));
		// The document is looked up by name without its extension ("report.txt" is stored as
		// ¶report), with ¶ as the path separator. Its id names a folder under /chaos that holds
		// one entry per version, so 2 here.
		String id = daemonWrapper().lookupRepositoryPath("¶report", "¶", false);
		List<String> versions = names(ftp, "/chaos/" + id);
		assertEquals(2, versions.size(), versions.toString());
		// The order of the versions is not fixed, so only the set of contents is compared.
		List<String> texts = List.of(retrieve(ftp, "/chaos/" + id + "/" + versions.get(0)), retrieve(ftp, "/chaos/" + id + "/" + versions.get(1)));
		assertTrue(texts.containsAll(List.of("first", "second")), texts.toString());
		ftp.disconnect();
	}

	@Test
	void documentBelowRootFolderFoundAgain() throws Exception {
		ELOFtpIXConfig config = ((ELOFtpRepositoryImpl) daemon.getRepositories().get("main")).getConfig();
		// Points the archive tree at a folder ¶Rooted, so /archive/x.txt is stored as ¶Rooted¶x,
		// as the lookup further down expects.
		config.setRootFolderID(daemonWrapper().lookupRepositoryPath("¶Rooted", "¶", true));
		try {
			FTPClient ftp = login("anna@main", "anna");
			store(ftp, "/archive/x.txt", "one");
			assertEquals("one", retrieve(ftp, "/archive/x.txt"));
			store(ftp, "/archive/x.txt", "two");
			// The second store adds a version instead of a second entry, so the folder still lists
			// only x.txt.
			assertEquals(List.of("x.txt"), names(ftp, "/archive"));
			String id = daemonWrapper().lookupRepositoryPath("¶Rooted¶x", "¶", false);
			assertEquals(2, names(ftp, "/chaos/" + id).size());
			ftp.disconnect();
		} finally {
			// Restored in finally because the daemon is shared; the other tests expect /archive to
			// start at the repository root.
			config.setRootFolderID(null);
		}
	}

	@Test
	void foldersMadeRenamedAndRemoved() throws Exception {
		FTPClient ftp = login("anna@main", "anna");
		assertTrue(ftp.makeDirectory("/archive/Projects"), ftp.getReplyString());
		store(ftp, "/archive/Projects/plan.txt", "plan");
		// Renames a document, renames the folder holding it, and then moves the document into
		// another folder. Each step must leave the old location empty.
		assertTrue(ftp.rename("/archive/Projects/plan.txt", "/archive/Projects/draft.txt"), ftp.getReplyString());
		assertEquals(List.of("draft.txt"), names(ftp, "/archive/Projects"));
		assertTrue(ftp.rename("/archive/Projects", "/archive/Plans"), ftp.getReplyString());
		assertTrue(ftp.makeDirectory("/archive/Other"), ftp.getReplyString());
		assertTrue(ftp.rename("/archive/Plans/draft.txt", "/archive/Other/draft.txt"), ftp.getReplyString());
		assertEquals(List.of(), names(ftp, "/archive/Plans"));
		assertTrue(ftp.deleteFile("/archive/Other/draft.txt"), ftp.getReplyString());
		assertEquals(List.of(), names(ftp, "/archive/Other"));
		assertTrue(ftp.removeDirectory("/archive/Plans"), ftp.getReplyString());
		assertTrue(ftp.removeDirectory("/archive/Other"), ftp.getReplyString());
		assertFalse(names(ftp, "/archive").contains("Plans"));

		// A failed change of directory leaves the working directory at "/".
		assertFalse(ftp.changeWorkingDirectory("/archive/missing"));
		assertEquals("/", ftp.printWorkingDirectory());
		// The ".." segments are resolved: /postbox/anna/../.. comes back to "/".
		assertTrue(ftp.changeWorkingDirectory("/postbox/anna/../.."), ftp.getReplyString());
		assertEquals("/", ftp.printWorkingDirectory());
		// Top-level folders cannot be removed.
		assertFalse(ftp.removeDirectory("/archive"));
		ftp.disconnect();
	}

	@Test
	void postboxAndAdministration() throws Exception {
		FTPClient ftp = login("anna@main", "anna");
		store(ftp, "/postbox/anna/note.txt", "hello");
		// Storing into another user's postbox succeeds, but the file does not appear in the
		// caller's own postbox listing.
		store(ftp, "/postbox/bernd/other.txt", "bernd's");
		assertTrue(names(ftp, "/postbox/anna").contains("note.txt"));
		assertFalse(names(ftp, "/postbox/anna").contains("other.txt"));
		// owner: anna's user id
		assertTrue(Arrays.stream(ftp.listFiles("/postbox/anna")).allMatch(f -> f.getUser().equals("1")));
		assertEquals("hello", retrieve(ftp, "/postbox/anna/note.txt"));
		assertTrue(ftp.deleteFile("/postbox/anna/note.txt"), ftp.getReplyString());

		// The administration tree holds script folders and initdata; a file stored there can be
		// read back.
		assertTrue(names(ftp, "/administration").containsAll(List.of("eloscripts", "ixscripts", "jclientscripts", "initdata")));
		assertTrue(names(ftp, "/administration/initdata").contains("readme.txt"));
		store(ftp, "/administration/initdata/settings.txt", "a=1");
		assertEquals("a=1", retrieve(ftp, "/administration/initdata/settings.txt"));
		ftp.disconnect();
	}

	@Test
	void importFileMovedToPostbox() throws Exception {
		File importDir = new File(daemon.getFtpConfig().importdirs().get(0).getPath());
		FTPClient ftp = login("anna@main", "anna");
		// /import/xml maps to the import dir on disk, so the upload shows up there as a plain
		// file.
		store(ftp, "/import/xml/scan.txt", "scanned");
		assertTrue(new File(importDir, "scan.txt").isFile());
		// Renaming from the import tree into a postbox moves the file: it leaves the disk and
		// becomes readable from the postbox.
		assertTrue(ftp.rename("/import/xml/scan.txt", "/postbox/anna/scan.txt"), ftp.getReplyString());
		assertFalse(new File(importDir, "scan.txt").exists());
		assertEquals("scanned", retrieve(ftp, "/postbox/anna/scan.txt"));
		// a folder cannot be copied into a postbox: it stays
		assertTrue(ftp.makeDirectory("/import/xml/scans"), ftp.getReplyString());
		assertFalse(ftp.rename("/import/xml/scans", "/postbox/anna/scans"));
		assertTrue(new File(importDir, "scans").isDirectory());
		ftp.disconnect();
	}

	@Test
	void sftpUploadIntoImportDirAndRefusalOutside() throws Exception {
		// The SFTP user "xml" logs in with the master password, and its home is the import dir.
		Session ssh = new JSch().getSession("xml", "127.0.0.1", daemon.getFtpConfig().getSftpServerSettings().getPort());
		ssh.setPassword("admin");
		ssh.setConfig("StrictHostKeyChecking", "no");
		ssh.connect(10000);
		ChannelSftp sftp = (ChannelSftp) ssh.openChannel("sftp");
		sftp.connect(10000);
		// A relative name lands in the home, so the bytes must appear in the import dir.
		sftp.put(new ByteArrayInputStream("data".getBytes(StandardCharsets.UTF_8)), "upload.txt");
		File importDir = new File(daemon.getFtpConfig().importdirs().get(0).getPath());
		assertArrayEquals("data".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(importDir, "upload.txt").toPath()));
		// A path that leads above the home must not create a file beside the import dir.
		sftp.put(new ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8)), "../outside.txt");
		assertFalse(new File(importDir.getParentFile(), "outside.txt").exists());
		ssh.disconnect();

		Session wrong = new JSch().getSession("xml", "127.0.0.1", daemon.getFtpConfig().getSftpServerSettings().getPort());
		wrong.setPassword("wrong");
		wrong.setConfig("StrictHostKeyChecking", "no");
		// A wrong password makes the connect throw.
		assertThrows(JSchException.class, () -> wrong.connect(10000));
	}

	@Test
	void sftpHostKeyKeptOverRestart() throws Exception {
		// A second SftpServer with the same home dirs on a free port must offer the same host key.
		// That shows the key is kept rather than generated anew on each start. try-with-resources
		// closes the second server.
		SftpServerSettings settings = new SftpServerSettings();
		settings.setPort(ELOFtpDaemonImplTest.freePort());
		settings.setMasterPassword("admin");
		settings.getHomeDirs().putAll(daemon.getFtpConfig().getSftpServerSettings().getHomeDirs());
		try (SftpServer restarted = new SftpServer(settings)) {
			assertEquals(sftpHostKey(daemon.getFtpConfig().getSftpServerSettings().getPort()), sftpHostKey(settings.getPort()));
		}
	}

	private static String sftpHostKey(int port) throws Exception {
		Session ssh = new JSch().getSession("xml", "127.0.0.1", port);
		ssh.setPassword("admin");
		ssh.setConfig("StrictHostKeyChecking", "no");
		ssh.connect(10000);
		ssh.disconnect();
		// The host key received during the handshake can still be read after the disconnect.
		return ssh.getHostKey().getKey();
	}

	private static ELOIXWrapper daemonWrapper() {
		return ((ELOFtpRepositoryImpl) daemon.getRepositories().get("main")).getIxWrapper();
	}
}
