/*
 * Tests the import-dir monitoring end to end. Each test puts a file into home/import and writes a
 * server.xml whose alert mails a GreenMail SMTP server on a dynamic port. It then starts the
 * monitoring on a proxy daemon and counts the delivered messages. The alert lists two recipients,
 * so the tests expect two received messages per alert. Each test stops the monitoring in finally
 * so its thread does not run on into the next test.
 */
package eu.fenvatia.ftp4elo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class ELOFtpMonitoringTest {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	File home;

	/** Starts the monitoring of one import dir "in" (home/import) with an alert mailing two recipients. */
	private ELOFtpMonitoring start() throws Exception {
		File conf = new File(home, "conf");
		conf.mkdirs();
		// The import dir path "../import" is resolved against conf, so it points at home/import,
		// where importFile writes. The tests read interval 1, reminderInterval 3 and minFileAge 60
		// as seconds: they wait about a second for the first check, a few seconds for a reminder,
		// and backdate a file by 120 seconds to pass the age of 60.
		Files.writeString(new File(conf, "server.xml").toPath(), "<server><monitoring><alert name=\"ops\" recipients=\"ops@localhost; it@localhost\""
				+ " sender=\"ftp4elo@localhost\" smtpHost=\"127.0.0.1\" smtpPort=\"" + greenMail.getSmtp().getPort() + "\"/></monitoring>"
				+ "<importDirs><importDir alias=\"in\" path=\"../import\" interval=\"0\"><monitoring enabled=\"true\" interval=\"1\" reminderInterval=\"3\""
				+ " errorExtensions=\".err\" workExtensions=\".xml, .pdf\" minFileAge=\"60\"/></importDir></importDirs></server>");
		ELOFtpConfig config = ELOFtpConfigStore.fromDir(conf).getConfig();
		// Every call on the proxy returns the parsed config, whatever the method. This works only
		// while the monitoring asks the daemon for nothing but its config.
		ELOFtpDaemon daemon = (ELOFtpDaemon) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ELOFtpDaemon.class },
				(proxy, method, args) -> config);
		ELOFtpMonitoring monitoring = new ELOFtpMonitoring(daemon);
		monitoring.start();
		return monitoring;
	}

	private File importFile(String name) throws Exception {
		File file = new File(home, "import/" + name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "x");
		return file;
	}

	/** @return the number of mails received once count arrived or the timeout passed */
	private static int awaitMails(int count, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		// Polls every 100 ms and leaves as soon as the count is reached, so the result can be
		// larger than count if more mail arrives in the same interval.
		while (greenMail.getReceivedMessages().length < count && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return greenMail.getReceivedMessages().length;
	}

	@Test
	void errorFileRaisesErrorMailAndReminders() throws Exception {
		// The file exists before start, so the very first check already sees it.
		importFile("a.err");
		ELOFtpMonitoring monitoring = start();
		try {
			// The first alert reaches both recipients, giving 2 messages.
			assertEquals(2, awaitMails(2, 5000));
			assertEquals("[Error] Sensor for import dir in", greenMail.getReceivedMessages()[0].getSubject());
			// One second is well inside reminderInterval 3, so no reminder may arrive yet and the
			// count stays at 2.
			Thread.sleep(1000);
			assertEquals(2, greenMail.getReceivedMessages().length);
			// The reminder goes to both recipients again, which takes the total from 2 to 4.
			assertEquals(4, awaitMails(4, 5000));
		} finally {
			monitoring.stop();
		}
	}

	@Test
	void workFileWarnsOnlyOnceOlderThanMinimumAge() throws Exception {
		File work = importFile("b.pdf");
		ELOFtpMonitoring monitoring = start();
		try {
			// The new file is younger than minFileAge 60, so no mail may come within 1.5 s.
			assertEquals(0, awaitMails(1, 1500));
			// Backdating by 120000 ms makes the file 120 s old, past the 60 s minimum, so the next
			// check warns.
			work.setLastModified(System.currentTimeMillis() - 120000);
			assertEquals(2, awaitMails(2, 5000));
			assertEquals("[Warn] Sensor for import dir in", greenMail.getReceivedMessages()[0].getSubject());
		} finally {
			monitoring.stop();
		}
	}
}
