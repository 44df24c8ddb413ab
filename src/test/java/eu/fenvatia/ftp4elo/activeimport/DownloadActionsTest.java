/*
 * Runs each download action against a local server started by the test: Apache FtpServer (plain
 * and explicit TLS), Apache SSHD for SFTP, GreenMail over IMAP and POP3, and an Exchange web
 * services server class. Each test first runs the action with a wrong password, which must log an
 * error and fetch nothing. It then runs the action correctly and checks the local files and what
 * is left on the remote side. job builds the import dir from XML and attaches a counter appender,
 * so logged errors show up in getErrorCount; FileActionsTest reuses job.
 */
package eu.fenvatia.ftp4elo.activeimport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.slf4j.LoggerFactory;

import exchange.standin.ExchangeStandIn;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import eu.fenvatia.ftp4elo.ELOFtpConfigStore;
import eu.fenvatia.ftp4elo.activeimport.ews.EWSMailDownloaderAction;
import eu.fenvatia.ftp4elo.activeimport.ftp.FTPDownloadAction;
import eu.fenvatia.ftp4elo.activeimport.mail.MailDownloadAction;
import eu.fenvatia.ftp4elo.activeimport.ssh.SSHDownloadAction;
import eu.fenvatia.ftp4elo.log.ImportDirCounterAppender;

class DownloadActionsTest {

	@TempDir
	File dir;

	@TempDir
	File remote;

	/** an import dir with one action; errors on its logger are counted */
	static ImportDir job(File dir, Class<?> actionClass, String... params) throws Exception
	{
		// The action XML comes from FileActionsTest.action, and interval 0 is passed as the import
		// dir's interval. The dir path is used as given.
		String xml = "<importDir alias=\"download\" path=\"" + dir.getPath() + "\" interval=\"0\"><actions>" + FileActionsTest.action(actionClass, params) + "</actions></importDir>";
		ImportDir ret = ImportDir.fromElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
		// The appender listens on the import dir's own logger name. Errors logged there are what
		// the assertions read back through getErrorCount.
		ImportDirCounterAppender appender = new ImportDirCounterAppender(ret);
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ret.getLoggerName())).addAppender(appender);
		appender.start();
		return ret;
	}

	/** a wrong password is logged as an error and downloads nothing */
	static void assertWrongPasswordFails(File dir, Class<?> actionClass, String... params) throws Exception
	{
		ImportDir job = job(dir, actionClass, params);
		ImportDirThreadImpl.runActions(job);
		assertTrue(job.getErrorCount() > 0);
		// The wrong-password run must leave dir empty, so it has to run before any successful
		// download into the same dir.
		assertArrayEquals(new String[0], dir.list());
	}

	private static void write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void ftpDownloadsRecursivelyAndRemovesRemoteFiles(boolean secure) throws Exception
	{
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port, which is read back from the started listener.
		listener.setPort(0);
		if (secure) {
			// The keystore sits next to the remote temp dir, outside it, so deleteOnExit removes
			// it.
			File keystore = new File(remote.getParentFile(), remote.getName() + ".jks");
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftp", "-keyalg", "RSA",
					"-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS", "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret")
					.inheritIO().start();
			assertEquals(0, keytool.waitFor());
			keystore.deleteOnExit();
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(keystore);
			ssl.setKeystorePassword("secret");
			listener.setSslConfiguration(ssl.createSslConfiguration());
			// Explicit TLS: the client upgrades the plain connection, matching the action's
			// "secure" parameter.
			listener.setImplicitSsl(false);
		}
		serverFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("anna");
		user.setPassword("anna");
		user.setHomeDirectory(remote.getPath());
		// Write permission is needed because the action deletes each remote file after downloading
		// it.
		user.setAuthorities(List.of(new WritePermission()));
		serverFactory.getUserManager().save(user);
		DefaultFtpServer server = (DefaultFtpServer) serverFactory.createServer();
		server.start();
		try {
			String port = String.valueOf(server.getListener("default").getPort());
			write(new File(remote, "a.txt"), "first");
			write(new File(remote, "sub/b.txt"), "second");

			// disablecertcheck lets the action accept the self-signed key from keytool.
			assertWrongPasswordFails(dir, FTPDownloadAction.class, "servername", "127.0.0.1", "port", port, "username", "anna", "password", "wrong",
					"secure", String.valueOf(secure), "disablecertcheck", "1", "passivemode", "1");

			ImportDir job = job(dir, FTPDownloadAction.class, "servername", "127.0.0.1", "port", port, "username", "anna", "password", "anna",
					"secure", String.valueOf(secure), "disablecertcheck", "1", "passivemode", "1", "recursive", "1");
			ImportDirThreadImpl.runActions(job);

			assertEquals(0, job.getErrorCount());
			assertEquals("first", Files.readString(new File(dir, "a.txt").toPath()));
			// With "recursive", sub/b.txt is recreated under sub locally, and both remote files
			// are deleted afterwards.
			assertEquals("second", Files.readString(new File(dir, "sub/b.txt").toPath()));
			assertFalse(new File(remote, "a.txt").exists());
			assertFalse(new File(remote, "sub/b.txt").exists());

			write(new File(remote, "in/c.txt"), "third");
			write(new File(remote, "in/sub/d.txt"), "fourth");
			// With remotedirectory "in", local paths are relative to that folder: in/c.txt becomes
			// c.txt and in/sub/d.txt becomes sub/d.txt.
			ImportDirThreadImpl.runActions(job(dir, FTPDownloadAction.class, "servername", "127.0.0.1", "port", port, "username", "anna", "password", "anna",
					"secure", String.valueOf(secure), "disablecertcheck", "1", "passivemode", "1", "recursive", "1", "remotedirectory", "in"));
			assertEquals("third", Files.readString(new File(dir, "c.txt").toPath()));
			assertEquals("fourth", Files.readString(new File(dir, "sub/d.txt").toPath()));
		} finally {
			server.stop();
		}
	}

	@Test
	void sftpDownloadsAndRemovesRemoteFiles() throws Exception
	{
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// The server generates its host key on start, so no key file is needed.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "anna".equals(user) && "anna".equals(password));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// The SFTP root of every session is the remote temp dir.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(remote.toPath()));
		sshd.start();
		try {
			String port = String.valueOf(sshd.getPort());
			write(new File(remote, "in/a.txt"), "first");
			write(new File(remote, "in/b.txt"), "second");

			assertWrongPasswordFails(dir, SSHDownloadAction.class, "servername", "127.0.0.1", "port", port, "username", "anna", "password", "wrong");

			ImportDir job = job(dir, SSHDownloadAction.class, "servername", "127.0.0.1", "port", port, "username", "anna", "password", "anna",
					"remotedirectory", "in");
			ImportDirThreadImpl.runActions(job);

			assertEquals(0, job.getErrorCount());
			assertEquals("first", Files.readString(new File(dir, "a.txt").toPath()));
			assertEquals("second", Files.readString(new File(dir, "b.txt").toPath()));
			// Every downloaded file is removed, so the remote folder ends up empty.
			assertArrayEquals(new String[0], new File(remote, "in").list());

			// a remote file that cannot be read keeps the local one and the others still come; a download
			// that cannot take its local name stays as .tmp
			Files.createSymbolicLink(new File(remote, "in/a.txt").toPath(), new File(remote, "gone").toPath());
			write(new File(remote, "in/c.txt"), "third");
			// A directory named d.txt blocks the final name, so the download for d.txt stays as
			// d.txt.tmp.
			new File(dir, "d.txt").mkdir();
			write(new File(remote, "in/d.txt"), "fourth");
			ImportDirThreadImpl.runActions(job);
			assertEquals("first", Files.readString(new File(dir, "a.txt").toPath()));
			assertEquals("third", Files.readString(new File(dir, "c.txt").toPath()));
			assertEquals("fourth", Files.readString(new File(dir, "d.txt.tmp").toPath()));
		} finally {
			sshd.stop(true);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "imap", "pop3" })
	void mailDownloadsMessagesThenMovesOrDeletesThem(String provider) throws Exception
	{
		// Port 0 lets the system pick a free port; the provider string selects the protocol.
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", provider));
		greenMail.start();
		try {
			GreenMailUser user = greenMail.setUser("anna@localhost", "anna", "anna");
			for (String id : new String[] { "one@test", "two@test" })
				user.deliver(GreenMailUtil.newMimeMessage("Message-ID: <" + id + ">\r\nFrom: bernd@localhost\r\nTo: anna@localhost\r\nSubject: " + id + "\r\n\r\nHello\r\n"));
			// The target folder for the IMAP move must exist beforehand.
			greenMail.getManagers().getImapHostManager().createMailbox(user, "Done");
			String port = String.valueOf(provider.equals("imap") ? greenMail.getImap().getPort() : greenMail.getPop3().getPort());

			assertWrongPasswordFails(dir, MailDownloadAction.class, "hostname", "127.0.0.1", "port", port, "provider", provider, "username", "anna", "password", "wrong");

			ImportDir job = job(dir, MailDownloadAction.class, "hostname", "127.0.0.1", "port", port, "provider", provider, "username", "anna", "password", "anna",
					"movetofoldername", provider.equals("imap") ? "Done" : "");
			ImportDirThreadImpl.runActions(job);

			assertEquals(0, job.getErrorCount());
			String[] files = dir.list();
			Arrays.sort(files);
			assertArrayEquals(new String[] { "one@test.eml", "two@test.eml" }, files);
			assertTrue(Files.readString(new File(dir, "two@test.eml").toPath()).contains("Subject: two@test"));
			assertEquals(0, greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
			if (provider.equals("imap"))
				assertEquals(2, greenMail.getManagers().getImapHostManager().getFolder(user, "Done").getMessageCount());
		} finally {
			greenMail.stop();
		}
	}

	@Test
	void ewsRunThatFailsIsReportedAsFailed() throws Exception
	{
		// Called only for its effect, with the result discarded, before the EWS action runs.
		ELOFtpConfigStore.fromDir(new File("res/conf"));
		ImportDir job = job(dir, EWSMailDownloaderAction.class, "scriptfile", "missing.ps1");
		// A missing script file makes execute answer false rather than throw.
		assertFalse(new EWSMailDownloaderAction().execute(job, job.actions().get(0)));
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void ewsDownloadsMailsWithAttachmentThenTagsOrPurgesThem(boolean purge) throws Exception
	{
		ELOFtpConfigStore.fromDir(new File("res/conf"));
		// The Exchange server class serves the mail files under remote/Inbox. The first message
		// has a text body and one attachment, a.txt.
		write(new File(remote, "Inbox/one.eml"), "Message-ID: <one@test>\r\nSubject: one\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n"
				+ "--b\r\nContent-Type: text/plain\r\n\r\nHello\r\n--b\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=a.txt\r\n\r\nattached\r\n--b--\r\n");
		write(new File(remote, "Inbox/two.eml"), "Message-ID: <two@test>\r\nSubject: two\r\n\r\nHello\r\n");
		ExchangeStandIn exchange = new ExchangeStandIn(remote, "anna", "anna");
		// start(0) returns the port it bound.
		String url = "http://127.0.0.1:" + exchange.start(0) + "/EWS/Exchange.asmx";
		try {
			if (!purge) // the same path for both
				assertWrongPasswordFails(dir, EWSMailDownloaderAction.class, "ewsurl", url, "username", "anna", "password", "wrong");

			ImportDir job = job(dir, EWSMailDownloaderAction.class, "ewsurl", url, "username", "anna", "password", "anna",
					"attachments", "1", "metafiles", "1", "tagmails", "1", "purge", String.valueOf(purge), "deletemails", "1");
			ImportDirThreadImpl.runActions(job);

			assertEquals(0, job.getErrorCount());
			String[] files = dir.list();
			Arrays.sort(files);
			assertArrayEquals(new String[] { "one@test.eml", "one@test.eml.properties", "one@test_a.txt", "two@test.eml", "two@test.eml.properties" }, files);
			assertEquals("attached", Files.readString(new File(dir, "one@test_a.txt").toPath()).trim());
			assertTrue(Files.readString(new File(dir, "two@test.eml.properties").toPath()).contains("Subject=two"));
			// When purging, the remote mails are gone. Otherwise tagging leaves a .props file that
			// holds an ECMObjectID entry.
			if (purge)
				assertArrayEquals(new String[0], new File(remote, "Inbox").list());
			else
				assertTrue(Files.readString(new File(remote, "Inbox/two.eml.props").toPath()).contains("ECMObjectID"));
		} finally {
			exchange.stop();
		}
	}
}
