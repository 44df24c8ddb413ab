/*
 * Drives XMLImportAction the way an import job runs it: meta files in the job folder, the rules
 * file in conf, and the repository behind the wrapper at URL. job() writes the rules and a
 * server.xml with the given action parameters. Each test then places documents and meta files in
 * dir, runs the actions, and checks stored objects, versions, keys and what is left in the folder.
 * Cases cover archiving, updates by primary key, versions added to a named object, postponed and
 * failing documents, the default rules file, a custom extension and a command-line simulation.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;

import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpConfigStore;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirThreadImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XML import as an import job runs it: meta files in the job's folder, the rules file in the
 * conf dir, the repository stand-in behind the wrapper.
 */
public class XMLImportActionTest
{
	/** A URL and repository id of their own, so this class gets a fresh stand-in repository. */
	private static final String URL = "http://127.0.0.1/ix-xmlimport-test-" + System.nanoTime() + "/ix";

	/**
	 * The tests rely on this order: missing_* and broken_* are picked by file name, 'checkout'
	 * applies only when the checked-out object is named Invoice 9, and 'basic' takes everything
	 * else. Values starting with '!' are expressions over {Key} placeholders; for Author bernd the
	 * checkout rule gives the memo "updated by bernd" and AUTHOR "BERND". The basic rule files
	 * each object under Imports, then its AUTHOR, with SUBJECT as the short name.
	 */
	private static final String RULES = "<importrules>"
			+ "<rule name='missing' matchFileName='missing_*' docType='Basic entry' docFileName='{Scan}'/>"
			+ "<rule name='broken' matchFileName='broken_*' docType='No such mask'/>"
			+ "<rule name='checkout' condition=\"!'{$CheckOutSord.Name}' == 'Invoice 9'\" memo=\"!'updated by ' + '{Author}'\">"
			+ "<mapping source=\"!'{Author}'.toUpperCase()\" destination='AUTHOR'/></rule>"
			+ "<rule name='basic' docType='Basic entry' shortName='SUBJECT' primaryKey='SUBJECT'>"
			+ "<mapping source='{Subject}' destination='SUBJECT'/><mapping source='{Author}' destination='AUTHOR'/>"
			+ "<structure><element displayName='Imports'/><element displayName='[AUTHOR]'/></structure></rule>"
			+ "</importrules>";

	@TempDir
	static Path standinDir;

	@TempDir
	Path conf;

	@TempDir
	Path dir;

	@BeforeAll
	static void pointStandinToTempDir()
	{
		System.setProperty("ix.standin.dir", standinDir.toString());
	}

	private ImportDir job(String params) throws Exception
	{
		write(conf, "importrules.xml", RULES);
		write(conf, "server.xml", "<server><repositories><repository id='xmlimporttest' alias='xmlimporttest' type='ELO' enabled='true' url='" + URL
				+ "' userName='Administrator' password='admin'/></repositories><importDirs><importDir alias='xml' path='" + dir
				+ "' enabled='true' interval='0' repositoryId='xmlimporttest'><actions><action class='" + XMLImportAction.class.getName()
				+ "' enabled='true'><param name='importrulesfile'>importrules.xml</param>" + params + "</action></actions></importDir></importDirs></server>");
		// The importrulesfile parameter is a bare name and the rules file exists only in conf, so
		// ConfigDir must point there before the configuration loads.
		ELOFtpGlobals.ConfigDir = conf.toFile();
		return ELOFtpConfigStore.fromDir(conf.toFile()).getConfig().importdirs().getEnabledImportDirs()[0];
	}

	private static File write(Path folder, String name, String text) throws Exception
	{
		return Files.writeString(folder.resolve(name), text, StandardCharsets.UTF_8).toFile();
	}

	private static String metadoc(String subject, String author, String... docFiles)
	{
		StringBuilder sb = new StringBuilder("<metadocument>");
		// Values are appended without XML escaping, so callers must pass plain text.
		for (String f : docFiles)
			sb.append("<docfile>").append(f).append("</docfile>");
		return sb.append("<key name='Subject'>").append(subject).append("</key><key name='Author'>").append(author).append("</key></metadocument>").toString();
	}

	/** Logs in to the stand-in repository of the URL as the administrator. */
	public static ELOIXWrapper repository(String url) throws Exception
	{
		// Public and static so the other test classes in this package log in the same way, each
		// with its own URL.
		ELOIXConfig config = new ELOIXConfig();
		config.setApplicationID("xml test");
		config.setRepositoryUrl(url);
		config.setUserName("Administrator");
		config.setPassword("admin");
		ELOIXWrapper ix = new ELOIXWrapper(config);
		ix.checkConnection();
		return ix;
	}

	private static String key(Sord sord, String name)
	{
		// Takes the first key with that name and joins its values with "|"; returns null when the
		// object has no such key.
		return Arrays.stream(sord.getObjKeys()).filter(k -> k.getName().equals(name)).map(ObjKey::getData).map(d -> String.join("|", d)).findFirst().orElse(null);
	}

	private static int versions(ELOIXWrapper ix, String guid) throws Exception
	{
		// Counts the document versions returned by the checkout.
		return ix.getIx().ix().checkoutDoc(guid, "-1", EditInfoC.mbSordDocAtt, LockC.NO).getDocument().getDocs().length;
	}

	@Test
	void metaFileWithTwoDocumentsIsStoredAndArchived() throws Exception
	{
		ImportDir job = job("<param name='archivedir'>archive</param>");
		write(dir, "a1.txt", "first");
		write(dir, "a2.txt", "second");
		write(dir, "b.txt", "other");
		// One meta file holds two metadocuments: Invoice 1 carries a1.txt and a2.txt, and Invoice
		// 2 carries b.txt.
		write(dir, "inv.xml", "<metadocuments>" + metadoc("Invoice 1", "anna", "a1.txt", "a2.txt") + metadoc("Invoice 2", "bernd", "b.txt") + "</metadocuments>");

		ImportDirThreadImpl.runActions(job);

		ELOIXWrapper ix = repository(URL);
		String first = ix.lookupRepositoryPath("¶Imports¶anna¶Invoice 1", "¶", false);
		String second = ix.lookupRepositoryPath("¶Imports¶bernd¶Invoice 2", "¶", false);
		assertFalse(first.isEmpty());
		assertFalse(second.isEmpty());
		Sord sord = ix.getIx().ix().checkoutSord(first, EditInfoC.mbSord, LockC.NO).getSord();
		assertEquals("Invoice 1", key(sord, "SUBJECT"));
		assertEquals("anna", key(sord, "AUTHOR"));
		// The two doc files of Invoice 1 end up as two versions of one object.
		assertEquals(2, versions(ix, first));
		assertEquals(1, versions(ix, second));
		assertEquals(0, job.getErrorCount());
		// With archivedir 'archive', the relative name resolves inside dir, and that folder
		// receives the meta file and all its documents.
		assertEquals(Arrays.asList("a1.txt", "a2.txt", "b.txt", "inv.xml"), Arrays.asList(dir.resolve("archive").toFile().list()).stream().sorted().toList());
		assertFalse(dir.resolve("inv.xml").toFile().exists());
		assertFalse(dir.resolve("a1.txt").toFile().exists());
	}

	@Test
	void secondRunWithSamePrimaryKeyUpdatesTheObject() throws Exception
	{
		ImportDir job = job("");
		write(dir, "c1.txt", "version one");
		write(dir, "pk1.xml", "<metadocuments>" + metadoc("Invoice 7", "anna", "c1.txt") + "</metadocuments>");
		ImportDirThreadImpl.runActions(job);
		write(dir, "c2.txt", "version two");
		// Same SUBJECT, which is the primary key, but another author: the second run must update
		// the first object, not add a new one.
		write(dir, "pk2.xml", "<metadocuments>" + metadoc("Invoice 7", "bernd", "c2.txt") + "</metadocuments>");
		ImportDirThreadImpl.runActions(job);

		ELOIXWrapper ix = repository(URL);
		String[] ids = ix.findIdsByIndex(new String[] {"SUBJECT"}, new String[] {"Invoice 7"}, "Basic entry", null);
		assertEquals(1, ids.length);
		// The update also refiles the object under bernd, and its id must equal the only search
		// hit.
		String guid = ix.lookupRepositoryPath("¶Imports¶bernd¶Invoice 7", "¶", false);
		assertEquals(guid, ids[0]);
		assertEquals("bernd", key(ix.getIx().ix().checkoutSord(guid, EditInfoC.mbSord, LockC.NO).getSord(), "AUTHOR"));
		assertEquals(2, versions(ix, guid));
		assertEquals(0, job.getErrorCount());
		// Without archivedir, processed files are removed from the folder.
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	void metaFileNamedAfterAnObjectAddsAVersionToIt() throws Exception
	{
		ImportDir job = job("");
		write(dir, "f1.txt", "version one");
		write(dir, "new.xml", "<metadocuments>" + metadoc("Invoice 9", "anna", "f1.txt") + "</metadocuments>");
		ImportDirThreadImpl.runActions(job);
		ELOIXWrapper ix = repository(URL);
		String guid = ix.lookupRepositoryPath("¶Imports¶anna¶Invoice 9", "¶", false);

		write(dir, "f2.txt", "version two");
		// A meta file named document$<object id> targets that object. Its subject 'ignored' is not
		// used, and because the object is named Invoice 9, the checkout rule applies.
		write(dir, "document$" + ix.getSordId(guid) + ".xml", "<metadocuments>" + metadoc("ignored", "bernd", "f2.txt") + "</metadocuments>");
		ImportDirThreadImpl.runActions(job);

		assertEquals(2, versions(ix, guid));
		Sord sord = ix.getIx().ix().checkoutSord(guid, EditInfoC.mbSord, LockC.NO).getSord();
		assertEquals("updated by bernd", sord.getDesc());
		assertEquals("BERND", key(sord, "AUTHOR"));
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	void missingRequiredFilePostponesThenRenamesErrmissing() throws Exception
	{
		// Run 1: scan.pdf is missing and the meta file is fresh, so the file stays and one error
		// is counted. Run 2: the file is backdated by 3600000 ms, one hour, which puts it past
		// maxfileage 60, so it is renamed with .errmissing.
		ImportDir job = job("<param name='maxfileage'>60</param>");
		File meta = write(dir, "missing_1.xml", "<metadocuments><metadocument><key name='Scan'>scan.pdf</key></metadocument></metadocuments>");

		ImportDirThreadImpl.runActions(job);
		assertTrue(meta.isFile());
		assertEquals(1, job.getErrorCount());

		meta.setLastModified(System.currentTimeMillis() - 3600_000L);
		ImportDirThreadImpl.runActions(job);
		assertFalse(meta.exists());
		assertTrue(dir.resolve("missing_1.xml.errmissing").toFile().isFile());
	}

	@Test
	void failingDocumentRenamesMetaFileErr() throws Exception
	{
		ImportDir job = job("");
		write(dir, "d.txt", "content");
		// The broken rule names a mask that does not exist, so storing fails: the meta file gets
		// .err and d.txt is left in place.
		write(dir, "broken_1.xml", "<metadocuments>" + metadoc("Broken", "anna", "d.txt") + "</metadocuments>");

		ImportDirThreadImpl.runActions(job);

		assertTrue(dir.resolve("broken_1.xml.err").toFile().isFile());
		assertTrue(dir.resolve("d.txt").toFile().isFile());
		assertEquals(1, job.getErrorCount());
	}

	@Test
	void actionWithoutRulesFileParameterUsesImportrulesXml() throws Exception
	{
		job("");
		// Removes the parameter from server.xml and reloads the configuration; the rules must
		// still come from importrules.xml, which job() wrote.
		Files.writeString(conf.resolve("server.xml"), Files.readString(conf.resolve("server.xml")).replace("<param name='importrulesfile'>importrules.xml</param>", ""));
		ImportDir job = ELOFtpConfigStore.fromDir(conf.toFile()).getConfig().importdirs().getEnabledImportDirs()[0];
		write(dir, "g.txt", "content");
		write(dir, "norules.xml", "<metadocuments>" + metadoc("Invoice 11", "anna", "g.txt") + "</metadocuments>");

		ImportDirThreadImpl.runActions(job);

		assertFalse(repository(URL).lookupRepositoryPath("¶Imports¶anna¶Invoice 11", "¶", false).isEmpty());
	}

	@Test
	void configuredExtensionNamesTheMetaFiles() throws Exception
	{
		// With *.meta the action treats h.meta as the meta file, and the empty folder afterwards
		// shows that both files were consumed.
		ImportDir job = job("<param name='extensions'>*.meta</param>");
		write(dir, "h.txt", "content");
		write(dir, "h.meta", "<metadocuments>" + metadoc("Invoice 12", "anna", "h.txt") + "</metadocuments>");

		ImportDirThreadImpl.runActions(job);

		assertFalse(repository(URL).lookupRepositoryPath("¶Imports¶anna¶Invoice 12", "¶", false).isEmpty());
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	void commandLineSimulationWritesSimfile() throws Exception
	{
		job("");
		write(dir, "e.txt", "content");
		File meta = write(dir, "sim.xml", "<metadocuments>" + metadoc("Simulated", "anna", "e.txt") + "</metadocuments>");

		// Runs the main method of XMLImportAction in a separate JVM with this JVM's class path and
		// the same data directory, pointing it at conf and the single meta file.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dix.standin.dir=" + standinDir, "-cp", System.getProperty("java.class.path"), XMLImportAction.class.getName(),
				"/c", conf.toString(), "/d", "0", "/a", "0", "/i", meta.getPath()).inheritIO().start();

		assertEquals(0, p.waitFor());
		String sim = Files.readString(dir.resolve("sim.xml.simfile"));
		// The simulation writes its result next to the meta file, leaves the meta file in place
		// and stores nothing, so the lookup below returns an empty string.
		assertTrue(sim.contains("name=\"SUBJECT\">Simulated</item>"), sim);
		assertTrue(meta.isFile());
		assertEquals("", repository(URL).lookupRepositoryPath("¶Imports¶anna¶Simulated", "¶", false));
	}
}
