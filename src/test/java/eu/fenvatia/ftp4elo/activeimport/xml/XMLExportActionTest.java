/*
 * Runs XMLExportAction through an import dir against the repository at URL. A request file in the
 * job folder lists metadocuments, each with a mask, a date and an export path. One run exports the
 * matching documents below that path and removes the request, or renames the request with .err
 * when it cannot be read. Each test writes its own server.xml under a fresh work dir, while the
 * repository and its data directory are shared by the whole class.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elo.ix.client.SordC;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpConfigStore;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirThreadImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An import dir with XMLExportAction against the repository stand-in.
 */
class XMLExportActionTest {

	/** A URL of its own, so this class gets a fresh stand-in repository. */
	private static final String URL = "http://127.0.0.1/ix-export-test-" + System.nanoTime() + "/ix";

	/**
	 * Static so that the BeforeAll method can read it; one directory serves every test of the
	 * class.
	 */
	@TempDir
	static Path standinDir;

	@TempDir
	File work;

	@BeforeAll
	static void pointStandinToTempDir()
	{
		// Set before any test connects to the repository.
		System.setProperty("ix.standin.dir", standinDir.toString());
	}

	private File file(File dir, String name, String text) throws Exception
	{
		dir.mkdirs();
		return Files.writeString(new File(dir, name).toPath(), text, StandardCharsets.UTF_8).toFile();
	}

	/** Loads a configuration whose only import dir runs the export on the folder job, and runs it once. */
	private void runExportJob(File job) throws Exception
	{
		File conf = new File(work, "conf");
		file(conf, "server.xml", "<server><repositories><repository id=\"main\" alias=\"main\" url=\"" + URL
				+ "\" userName=\"Administrator\" password=\"admin\"/></repositories><importDirs>"
				+ "<importDir alias=\"export\" path=\"" + job.getAbsolutePath() + "\" interval=\"0\" repositoryId=\"main\"><actions>"
				+ "<action class=\"" + XMLExportAction.class.getName() + "\"/></actions></importDir></importDirs></server>");
		// The configuration holds one import dir, so index 0 is the export job.
		ImportDir importDir = ELOFtpConfigStore.fromDir(conf).getConfig().importdirs().get(0);
		ImportDirThreadImpl.runActions(importDir);
	}

	@Test
	void requestExportsTheMatchingDocuments() throws Exception
	{
		ELOIXWrapper ix = XMLImportActionTest.repository(URL);
		// The returned id is the parent of the three documents stored below, so the folder must
		// exist after this call.
		String folder = ix.lookupRepositoryPath("¶Export", "¶", true);
		File docs = new File(work, "docs");
		ix.storeDocument(file(docs, "a.txt", "first"), null, "A", null, null, "20240131120000", "Basic entry", null, null, folder, null);
		ix.storeDocument(file(docs, "b.txt", "second"), null, "B", null, null, "20240131130000", "Basic entry", null, null, folder, null);
		// The dates are 20240131 for A and B and 20240201 for C, so the request's xdate 20240131
		// selects A and B only.
		ix.storeDocument(file(docs, "c.txt", "other day"), null, "C", null, null, "20240201120000", "Basic entry", null, null, folder, null);
		ix.logout();
		File job = new File(work, "job");
		File out = new File(work, "out");
		File request = file(job, "request.xml", "<metadocuments><metadocument mask=\"Basic entry\" xdate=\"20240131\" exportpath=\""
				+ out.getAbsolutePath() + "\"/></metadocuments>");

		runExportJob(job);

		assertFalse(request.exists());
		File[] exports = out.listFiles();
		// All exported files land in a single subfolder of out.
		assertEquals(1, exports.length);
		Set<String> texts = new HashSet<String>();
		for (File f : exports[0].listFiles())
		{
			// Exported files are named Document$<number>.txt, not after a.txt or b.txt.
			assertTrue(f.getName().matches("Document\\$\\d+\\.txt"), f.getName());
			texts.add(Files.readString(f.toPath()));
		}
		assertEquals(Set.of("first", "second"), texts);
	}

	@Test
	void relativeExportPathLiesBelowTheImportDir() throws Exception
	{
		File job = new File(work, "job");
		// No document stored by this class carries this date, yet the test expects one entry under
		// job/out, so the export writes an entry even when nothing matches.
		file(job, "request.xml", "<metadocuments><metadocument mask=\"Basic entry\" xdate=\"19990101\" exportpath=\"out\"/></metadocuments>");

		runExportJob(job);

		assertEquals(1, new File(job, "out").list().length);
	}

	@Test
	void exportPathWithNewSubfoldersGetsTheExportAndLeavesTheLeanSelection() throws Exception
	{
		File job = new File(work, "job");
		File out = new File(work, "out/2024");
		// SordC.mbLean is a shared static selector; its value is read before the run so the
		// assertion can show the action leaves it unchanged.
		long lean = SordC.mbLean.getBset();
		file(job, "request.xml", "<metadocuments><metadocument mask=\"Basic entry\" xdate=\"19990101\" exportpath=\""
				+ out.getAbsolutePath() + "\"/></metadocuments>");

		runExportJob(job);

		assertEquals(1, out.list().length);
		assertEquals(lean, SordC.mbLean.getBset());
	}

	@Test
	void unreadableRequestIsRenamedErr() throws Exception
	{
		File job = new File(work, "job");
		File request = file(job, "request.xml", "not a meta file");

		runExportJob(job);

		assertFalse(request.exists());
		// .err is appended to the full file name, and the renamed file stays in the same folder.
		assertTrue(new File(job, "request.xml.err").isFile());
	}
}
