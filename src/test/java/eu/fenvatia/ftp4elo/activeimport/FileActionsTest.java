/*
 * Runs each file-based import action from an import dir "job" on home/in, described in a freshly
 * written server.xml, and checks the files, meta files and log lines it leaves. setUp points the
 * static globals at the temporary home and attaches a ListAppender to the "importjob" logger;
 * tearDown detaches it and clears the globals so no test sees another's state. run goes through
 * the whole configuration, while execute calls one action directly to get its boolean answer.
 * External programs are taken from stubs/bin.
 */
package eu.fenvatia.ftp4elo.activeimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpServer;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import eu.fenvatia.ftp4elo.ELOFtpConfigStore;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.barcode.BarcodeClientAction;
import eu.fenvatia.ftp4elo.activeimport.csv.CSVImportAction;
import eu.fenvatia.ftp4elo.activeimport.database.DatabaseExportAction;
import eu.fenvatia.ftp4elo.activeimport.dxii.DXIIImportAction;
import eu.fenvatia.ftp4elo.activeimport.eml.EMLImportAction;
import eu.fenvatia.ftp4elo.activeimport.eml.EMLReaderSession;
import eu.fenvatia.ftp4elo.activeimport.esw.ESWConvertAction;
import eu.fenvatia.ftp4elo.activeimport.file.FileCleanupAction;
import eu.fenvatia.ftp4elo.activeimport.file.FileMetadataInfoAction;
import eu.fenvatia.ftp4elo.activeimport.powershell.PowerShellAction;
import eu.fenvatia.ftp4elo.activeimport.ini.INIConvertAction;
import eu.fenvatia.ftp4elo.activeimport.ini.INIConverter;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocumentFormat;
import eu.fenvatia.ftp4elo.environment.SysEnvironment;

/**
 * The file-based actions, each run from an import dir of a temporary server.xml.
 */
class FileActionsTest {

	@TempDir
	File home;
	File in;
	/**
	 * Collects the events of the "importjob" logger; logText turns each into "LEVEL message".
	 */
	final ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();

	@BeforeEach
	void setUp()
	{
		in = new File(home, "in");
		in.mkdirs();
		// The globals are static, so they are set for every test here and nulled in tearDown.
		ELOFtpGlobals.Environment = new SysEnvironment();
		ELOFtpGlobals.HomeDir = home;
		ELOFtpGlobals.ConfigDir = new File(home, "conf");
		log.start();
		((Logger) LoggerFactory.getLogger("importjob")).addAppender(log);
	}

	@AfterEach
	void tearDown()
	{
		((Logger) LoggerFactory.getLogger("importjob")).detachAppender(log);
		ELOFtpGlobals.Environment = null;
		ELOFtpGlobals.HomeDir = null;
		ELOFtpGlobals.ConfigDir = null;
	}

	/** runs an import dir "job" on the folder "in", holding the given actions, beside the other server.xml elements */
	void run(String actionsXml, String... serverXml) throws Exception
	{
		File conf = new File(home, "conf");
		conf.mkdirs();
		// The path "../in" resolves against conf to home/in. The serverXml parts, such as
		// dataSources, go before importDirs.
		Files.writeString(new File(conf, "server.xml").toPath(), "<server>" + String.join("", serverXml) + "<importDirs><importDir alias=\"job\" path=\"../in\" interval=\"0\"><actions>"
				+ actionsXml + "</actions></importDir></importDirs></server>");
		// Runs every action of the first enabled import dir once, on this thread.
		ImportDirThreadImpl.runActions(ELOFtpConfigStore.fromDir(conf).getConfig().importdirs().getEnabledImportDirs()[0]);
	}

	static String action(Class<?> cls, String... params)
	{
		StringBuilder sb = new StringBuilder("<action class=\"" + cls.getName() + "\">");
		// Parameters alternate between name and value: ("days", "5") gives <param
		// name="days">5</param>. An odd number of arguments throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
			sb.append("<param name=\"" + params[i] + "\">" + params[i + 1] + "</param>");
		return sb.append("</action>").toString();
	}

	/** @return what the only action of an import dir on the folder "in" answers */
	boolean execute(Class<?> cls, String... params) throws Exception
	{
		ImportDir job = DownloadActionsTest.job(in, cls, params);
		// Unlike run, this bypasses server.xml and returns the action's own result.
		return job.getActionInstance(job.actions().get(0)).execute(job, job.actions().get(0));
	}

	File write(String name, String text) throws Exception
	{
		File f = new File(in, name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	String logText()
	{
		return log.list.stream().map(e -> e.getLevel() + " " + e.getFormattedMessage()).collect(Collectors.joining("\n"));
	}

	static String stub(String name)
	{
		// Resolved against the working directory of the test run.
		return new File("stubs/bin", name).getAbsolutePath();
	}

	@Test
	void runProgramRunsPerFileAndRenamesFailures() throws Exception
	{
		write("good.txt", "ok");
		write("bad.txt", "no");
		write("other.dat", "no");

		// grep -q exits 0 only for good.txt, which is then deleted. bad.txt fails and is renamed
		// to bad.txt.err. other.dat does not match *.txt and stays as it is.
		run(action(RunProgramAction.class, "binarypath", "grep", "arguments", "-q ok $filename", "filter", "*.txt", "deleteonsuccess", "true"));

		assertEquals(List.of("bad.txt.err", "other.dat"), list(in));
	}

	@Test
	void runProgramSkipsAFileAnotherProcessLocks() throws Exception
	{
		File held = write("held.txt", "ok");
		File source = new File(home, "Hold.java");
		// The helper program takes a write lock on the file, prints "locked" and then blocks on
		// stdin, so the lock stays until the process is destroyed.
		Files.writeString(source.toPath(), "public class Hold { public static void main(String[] a) throws Exception { java.nio.channels.FileChannel c = java.nio.channels.FileChannel.open("
				+ "java.nio.file.Path.of(a[0]), java.nio.file.StandardOpenOption.WRITE); c.lock(); System.out.println(\"locked\"); System.in.read(); } }");
		Process hold = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", source.getPath(), held.getPath()).start();
		try
		{
			// Waiting for "locked" guarantees the lock is held before the action runs.
			assertEquals("locked", new BufferedReader(new InputStreamReader(hold.getInputStream())).readLine());
			// The action must skip the locked file rather than wait on it; the 20 s limit turns a
			// hang into a failure.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> run(action(RunProgramAction.class, "binarypath", "grep", "arguments", "-q ok $filename", "filter", "*.txt", "deleteonsuccess", "true")));
			assertEquals(List.of("held.txt"), list(in));
		}
		finally
		{
			// Destroying the process releases the lock so the temp dir can be removed.
			hold.destroy();
		}
	}

	@Test
	void barcodeClientGetsPassthroughParameters() throws Exception
	{
		write("scan.pdf", "%PDF");
		File out = new File(home, "out");

		// The stub is expected to write its arguments to out/scan.pdf.txt. Known parameters are
		// passed on as "-name value" pairs, and the unknown parameter must not be passed.
		run(action(BarcodeClientAction.class, "binarypath", stub("SWXScanClient.exe"), "outputpath", out.getPath(), "barcodeType", "Code 128", "unknown", "x"));

		String args = Files.readString(new File(out, "scan.pdf.txt").toPath());
		assertTrue(args.contains("-barcodetype Code 128"), args);
		assertTrue(args.contains("-silent true"), args);
		assertTrue(args.contains("-inputpath " + in.getPath()), args);
		assertFalse(args.contains("unknown"), args);
	}

	@Test
	void fileCleanupBacksUpOrDeletesOldFiles() throws Exception
	{
		// Ten days back, which is older than the days=5 limit.
		long old = System.currentTimeMillis() - 10L * 24 * 3600 * 1000;
		write("old.log", "").setLastModified(old);
		write("sub/old.log", "").setLastModified(old);
		write("new.log", "");
		write("old.tmp", "").setLastModified(old);
		write("old.txt", "").setLastModified(old);
		File backup = new File(home, "backup");

		// The first action moves old *.log files into backup, recursing into sub. The second
		// deletes old *.tmp files because it has no backupdir. new.log is too young and old.txt
		// matches neither pattern.
		run(action(FileCleanupAction.class, "days", "5", "searchextensions", "*.log", "backupdir", backup.getPath(), "recursive", "true")
				+ action(FileCleanupAction.class, "days", "5", "searchextensions", "*.tmp"));

		assertEquals(List.of("new.log", "old.txt", "sub"), list(in));
		assertEquals(List.of(), list(new File(in, "sub")));
		// The backup keeps the relative folder, so sub/old.log goes to backup/sub/old.log.
		assertEquals(List.of("old.log", "sub"), list(backup));
		assertEquals(List.of("old.log"), list(new File(backup, "sub")));
	}

	@Test
	void powerShellRunsScriptFileInImportDir() throws Exception
	{
		write("hello.ps1", "Write-Output hello\nexit 0\n");

		// The parameter string is split like a command line: -Name "A B" is logged as "-Name A B".
		run(action(PowerShellAction.class, "powershellexe", stub("pwsh"), "scriptfile", "hello.ps1", "scriptparameters", "-Name \"A B\""));

		String text = logText();
		assertTrue(text.contains("Script: hello.ps1\nParameters: -Name A B\nDDI.ImportDir.Alias=job\n"), text);
		assertTrue(text.contains("hello"), text);
		assertTrue(text.contains("INFO Exit-Code: 0"), text);
	}

	@Test
	void powerShellFailingInlineScriptIsAnError() throws Exception
	{
		// Exit code 3 from the inline script must be logged as an error.
		run(action(PowerShellAction.class, "powershellexe", stub("pwsh"), "scriptsource", "Write-Output failing\nexit 3"));

		assertTrue(logText().contains("ERROR Error running PowerShell script: Script: "), logText());
	}

	@Test
	void powerShellWaitLimitEndsScript() throws Exception
	{
		write("slow.ps1", "Start-Sleep -Seconds 20\n");
		long start = System.currentTimeMillis();

		// maxwait 1 must end the 20 s sleep; the test allows 10 s in all.
		run(action(PowerShellAction.class, "powershellexe", stub("pwsh"), "scriptfile", "slow.ps1", "maxwait", "1"));

		assertTrue(logText().contains("ERROR Timeout running PowerShell script (1)"), logText());
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	/**
	 * A multipart mail with a text part and one base64 PDF attachment.
	 */
	static final String MAIL = "From: anna@example.com\r\nSubject: Invoice 4711\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\nSee attachment\r\n"
				+ "--b1\r\nContent-Type: application/pdf; name=\"invoice.pdf\"\r\nContent-Disposition: attachment; filename=\"invoice.pdf\"\r\n"
				+ "Content-Transfer-Encoding: base64\r\n\r\nJVBERi0xLjQ=\r\n--b1--\r\n";

	@Test
	void emlImportWritesHeadersAndExtractsAttachments() throws Exception
	{
		write("mail.eml", MAIL);

		run(action(EMLImportAction.class, "extractattachments", "true"));

		// The headers go to mail.eml.xml, and the attachment is saved by index as mail.eml_0.pdf
		// and linked from the meta file.
		XMLMetaDocument meta = read(new File(in, "mail.eml.xml"));
		assertEquals("Invoice 4711", meta.getMetaKey("subject"));
		assertEquals("anna@example.com", meta.getMetaKey("From"));
		assertEquals(List.of(new File(in, "mail.eml_0.pdf")), meta.getLinkedFiles());
		assertEquals("%PDF-1.4", Files.readString(new File(in, "mail.eml_0.pdf").toPath()));
	}

	@Test
	void emlImportIntoMailFoldersWithSignalFiles() throws Exception
	{
		write("mail.eml", MAIL);

		run(action(EMLImportAction.class, "extractattachments", "true", "createdirectories", "true", "writesignalfiles", "true"));

		// createdirectories puts the mail and its outputs into a folder named after the mail
		// without its extension, and a .importdir signal file appears beside it.
		assertEquals(List.of("mail", "mail.importdir"), list(in));
		assertEquals(List.of("mail.eml", "mail.eml.xml", "mail.eml_0.pdf"), list(new File(in, "mail")));
		assertEquals("Invoice 4711", read(new File(in, "mail/mail.eml.xml")).getMetaKey("subject"));
	}

	@Test
	void emlLinkDownloadTakesTheQuotedFileName() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Upper-case FILENAME with quotes: the saved name must drop the quotes, giving
			// DownloadFile_0_report.pdf.
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; FILENAME=\"report.pdf\"");
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("%PDF".getBytes());
			exchange.close();
		});
		server.start();
		try (EMLReaderSession session = new EMLReaderSession(write("link.eml", "Subject: link\r\n\r\nSee http://127.0.0.1:" + server.getAddress().getPort() + "/r\r\n")))
		{
			assertEquals("DownloadFile_0_report.pdf", session.getAttachmentFiles().get(0).getName());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	void fileMetadataInfoWritesMetaFilePerFile() throws Exception
	{
		write("a.pdf", "12345");
		write("sub/b.PDF", "1");
		write("c.txt", "");

		// Extension matching ignores case, so b.PDF counts, and maxdepth 2 reaches sub. The meta
		// file in sub carries the folder as a prefix: sub_b.PDF.xml. c.txt gets none.
		run(action(FileMetadataInfoAction.class, "extensions", "pdf", "maxdepth", "2", "extractextendedinfo", "true"));

		assertEquals(List.of("a.pdf", "a.pdf.xml", "c.txt", "sub"), list(in));
		XMLMetaDocument a = read(new File(in, "a.pdf.xml"));
		assertEquals(new File(in, "a.pdf"), a.getDocFile()[0]);
		assertEquals("5", a.getMetaKey("file.length"));
		// The modification time is written as 14 digits.
		assertTrue(a.getMetaKey("file.lastmodified").matches("\\d{14}"));
		XMLMetaDocument b = read(new File(in, "sub/sub_b.PDF.xml"));
		assertEquals("sub", b.getMetaKey("SubDir1"));
		assertEquals("b.PDF", b.getMetaKey("file.name"));
		write("d.pdf", "1");
		// A direct run over the remaining files still answers true and covers the new d.pdf.
		assertTrue(execute(FileMetadataInfoAction.class, "extensions", "pdf"));
		assertTrue(new File(in, "d.pdf.xml").isFile());
	}

	@Test
	void csvImportReportsAFileItCannotRead() throws Exception
	{
		// One header column but two values in the row makes the file unreadable, and execute
		// answers false.
		write("ragged.csv", "a\n1,2\n");

		assertFalse(execute(CSVImportAction.class));
	}

	@Test
	void eswConvertTurnsKeywordingFileIntoMetaFile() throws Exception
	{
		write("scan.pdf", "%PDF");
		// Written in windows-1252; the umlaut must come back intact in the meta value.
		Files.write(new File(in, "scan.esw").toPath(), "[GENERAL]\r\nSHORTDESC=Rechnung M\u00fcller\r\n".getBytes("windows-1252"));

		run(action(ESWConvertAction.class));

		// The .esw file is replaced by scan.xml, whose document points at scan.pdf.
		assertEquals(List.of("scan.pdf", "scan.xml"), list(in));
		XMLMetaDocument meta = read(new File(in, "scan.xml"));
		assertEquals("Rechnung M\u00fcller", meta.getMetaKey("GENERAL.SHORTDESC"));
		assertEquals(new File(in, "scan.pdf"), meta.getDocFile()[0]);
	}

	@Test
	void iniConvertTurnsIniFileIntoMetaFile() throws Exception
	{
		// The byte order mark is skipped, and keys before the first section go under "Global". The
		// unclosed section in bad.inf gets that file renamed to .err, and job.ini is replaced by
		// job.xml.
		write("job.ini", "\uFEFFUser=anna\n[Invoice]\nNumber=4711\n");
		write("bad.inf", "[Invoice\nNumber=1\n");

		run(action(INIConvertAction.class));

		assertEquals(List.of("bad.inf.err", "job.xml"), list(in));
		XMLMetaDocument meta = read(new File(in, "job.xml"));
		assertEquals("anna", meta.getMetaKey("Global.User"));
		assertEquals("4711", meta.getMetaKey("Invoice.Number"));
	}

	@Test
	void iniThroughMetaFormatTakesListedKeysAndRequiresThem() throws Exception
	{
		XMLMetaDocumentFormat format = XMLMetaDocumentFormat.fromFile(new File("res/conf/MetaDescriptors/invoice.xml"));

		XMLMetaDocument meta = INIConverter.convertToXMLDocument(new ByteArrayInputStream("[Invoice]\nNumber=4711\nOther=x\n".getBytes()), format);

		// Only the keys listed in the format are kept: Invoice.Number is stored as InvoiceNo and
		// Other is dropped. Input without Number throws IOException.
		assertEquals(Map.of("InvoiceNo", "4711"), meta.metadata());
		assertThrows(IOException.class, () -> INIConverter.convertToXMLDocument(new ByteArrayInputStream("[Invoice]\nDate=20240101\n".getBytes()), format));
	}

	@Test
	void dxiiImportSplitsStackThroughDocxXsl() throws Exception
	{
		File conf = new File(home, "conf");
		conf.mkdirs();
		// Copied into the config dir that the globals point at.
		Files.copy(new File("res/conf/docx.xsl").toPath(), new File(conf, "docx.xsl").toPath());
		File exchange = new File(home, "exchange");
		File stack = new File(exchange, "S1");
		stack.mkdirs();
		String doc = "<DOCUMENT><ATTRIBUTES><KeyValuePair Key=\"InvoiceNo\" Value=\"%s\"/></ATTRIBUTES><PAGE Path=\"%s\"/></DOCUMENT>";
		Files.writeString(new File(stack, "Export.xml").toPath(), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<STACK StackID=\"S1\">"
				+ "<ATTRIBUTES><KeyValuePair Key=\"$RecipientNo\" Value=\"M1\"/><KeyValuePair Key=\"InvoiceNo\" Value=\"stack\"/></ATTRIBUTES><PROCESS>"
				+ String.format(doc, "4711", new File(stack, "img001.tif")) + "<DOCUMENT><ATTRIBUTES/></DOCUMENT>" // no PAGE: nothing to import
				+ String.format(doc, "4712", new File(stack, "img002.tif")) + "</PROCESS></STACK>");
		// The marker file shows that the stack is complete and ready to import.
		new File(exchange, "S1.sf_export_finished").createNewFile();

		run(action(DXIIImportAction.class, "exchangedir", exchange.getPath()));

		// One meta file per document with a page, named after its image. The middle document has
		// none and yields nothing.
		assertEquals(List.of("Document$img001.xml", "Document$img002.xml"), list(in));
		XMLMetaDocument second = read(new File(in, "Document$img002.xml"));
		// Stack attributes are inherited ($RecipientNo M1), while the document's own InvoiceNo
		// 4712 replaces the stack value.
		assertEquals("M1", second.getMetaKey("$RecipientNo"));
		assertEquals("4712", second.getMetaKey("InvoiceNo"));
		assertEquals(new File(stack, "img002.tif"), second.getDocFile()[0]);
		// The finished marker gets a companion so the stack is not imported twice.
		assertTrue(new File(exchange, "S1.sf_export_finished.elo_import_finished").isFile());
	}

	@Test
	void databaseExportWritesRowsPastTheBookmark() throws Exception
	{
		String db = new File(home, "db.sqlite").getPath();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement())
		{
			st.execute("create table docs (id integer, name text, changed text)");
			// The changed values are not in id order: the maximum, 20240103, belongs to id 2.
			st.execute("insert into docs values (1, 'a', '20240101'), (2, 'b', '20240103'), (3, 'c', '20240102')");
		}
		String dataSource = "<dataSources><dataSource name=\"docs\" url=\"jdbc:sqlite:" + db + "\" driver=\"org.sqlite.JDBC\"/></dataSources>";
		// The data source is declared as "docs" but referenced as "DOCS", and the action is
		// expected to find it.
		String export = action(DatabaseExportAction.class, "datasource", "DOCS", "sql", "select id, name, changed from docs", "idcolumn", "id", "bookmarkcolumn", "changed");

		run(export, dataSource);
		// One meta file per row, named by the id column, and _bookmark.txt holds the highest
		// changed value, 20240103.
		assertEquals(List.of("1.xml", "2.xml", "3.xml", "_bookmark.txt"), list(in));
		assertEquals("b", read(new File(in, "2.xml")).getMetaKey("name"));

		for (String name : List.of("1.xml", "2.xml", "3.xml"))
			new File(in, name).delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement())
		{
			st.execute("insert into docs values (4, 'd', '20240104')");
		}
		// Only rows with changed above 20240103 are exported, so just id 4. Id 3 (20240102) is not
		// exported again, and the bookmark moves to 20240104.
		run(export, dataSource);
		assertEquals(List.of("4.xml", "_bookmark.txt"), list(in));
		assertEquals("20240104", Files.readString(new File(in, "_bookmark.txt").toPath()));
		// A run with no new rows still answers true.
		assertTrue(execute(DatabaseExportAction.class, "datasource", "DOCS", "sql", "select id, name, changed from docs", "idcolumn", "id", "bookmarkcolumn", "changed"));
	}

	static XMLMetaDocument read(File metaFile) throws Exception
	{
		try (InputStream xml = Files.newInputStream(metaFile.toPath()))
		{
			return XMLMetaDocument.fromXmlFile(metaFile, xml)[0];
		}
	}

	static List<String> list(File dir)
	{
		String[] names = dir.list();
		// dir.list gives null for a missing folder, which becomes an empty list. Sorting makes the
		// comparisons independent of file system order.
		List<String> ret = new ArrayList<String>(names != null ? List.of(names) : List.of());
		ret.sort(null);
		return ret;
	}
}
