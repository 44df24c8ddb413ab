/*
 * Runs ELOIXWrapper against a repository URL of its own, with the system property ix.standin.dir
 * pointing at a temporary folder. The tests cover login with a right and a wrong password,
 * creating folder paths, and finding documents by path and by key field. They also store a second
 * file as a new document version and look up users and groups. Every test builds its own wrapper
 * from an ELOIXConfig, while the URL and the folder are shared by the whole class.
 */
package eu.fenvatia.elo.easyapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elo.ix.client.DocVersion;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.LockC;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wrapper against the repository stand-in, seeded from stubs/ix-seed.json.
 */
class ELOIXWrapperTest
{
	/** A URL of its own, so this class gets a fresh stand-in repository. */
	private static final String URL = "http://127.0.0.1/ix-wrapper-test-" + System.nanoTime() + "/ix";

	/**
	 * Static, so it is created once for the class and can be handed to the system property before
	 * any wrapper exists.
	 */
	@TempDir
	static Path standinDir;

	/**
	 * A fresh folder per test for the files that are uploaded and downloaded.
	 */
	@TempDir
	Path work;

	@BeforeAll
	static void pointStandinToTempDir()
	{
		// Set once before any test, so every wrapper built below sees the same folder.
		System.setProperty("ix.standin.dir", standinDir.toString());
	}

	private static ELOIXWrapper wrapper(String user, String password) throws Exception
	{
		ELOIXConfig config = new ELOIXConfig();
		config.setApplicationID("wrapper test");
		config.setRepositoryUrl(URL);
		config.setUserName(user);
		config.setPassword(password);
		return new ELOIXWrapper(config);
	}

	private static ELOIXWrapper admin() throws Exception
	{
		ELOIXWrapper ix = wrapper("Administrator", "admin");
		// Tests that use admin get a wrapper that has already passed checkConnection, so they
		// start straight with repository calls.
		ix.checkConnection();
		return ix;
	}

	private File file(String name, String text) throws Exception
	{
		return Files.writeString(work.resolve(name), text, StandardCharsets.UTF_8).toFile();
	}

	@Test
	void loginWithRightPassword() throws Exception
	{
		ELOIXWrapper ix = wrapper("anna", "anna");
		ix.login();
		assertNotNull(ix.getIx());
		ix.getIx().ix().alive();
		ix.logout();
	}

	@Test
	void loginWithWrongPasswordFails() throws Exception
	{
		ELOIXWrapper ix = wrapper("anna", "wrong");
		assertThrows(RemoteException.class, ix::login);
		assertNull(ix.getIx());
	}

	@Test
	void documentUnderCreatedPathIsFoundByPathAndIndex() throws Exception
	{
		ELOIXWrapper ix = admin();
		// With create false a missing path gives "". With create true the same path is made and
		// its id returned, and the lookup without the leading "¶" later must find the same folder.
		assertEquals("", ix.lookupRepositoryPath("¶Invoices¶2024", "¶", false));
		String folder = ix.lookupRepositoryPath("¶Invoices¶2024", "¶", true);
		assertNotEquals("", folder);

		String guid = ix.storeDocument(file("inv.txt", "invoice 4711"), null, "Invoice 4711", null, null, null,
				"Basic entry", new String[] { "SUBJECT" }, new String[] { "4711" }, folder, null);

		assertEquals(folder, ix.lookupRepositoryPath("Invoices¶2024", "¶", false));
		assertEquals(guid, ix.lookupRepositoryPath("¶Invoices¶2024¶Invoice 4711", "¶", false));
		// The key SUBJECT = 4711 given to storeDocument finds the document; 4712 matches nothing
		// and gives "".
		assertEquals(guid, ix.findFirstSord("SUBJECT", "4711", "Basic entry"));
		assertEquals("", ix.findFirstSord("SUBJECT", "4712", "Basic entry"));
		ix.close();
	}

	@Test
	void secondFileBecomesSecondVersion() throws Exception
	{
		ELOIXWrapper ix = admin();
		String folder = ix.lookupRepositoryPath("¶Versions", "¶", true);
		String guid = ix.storeDocument(file("a.txt", "first"), null, "Versioned", null, null, null,
				"0", null, null, folder, null);
		// After this call the document must have two versions, and the current one is labelled "2"
		// and holds the second file's text.
		ix.storeDocumentVersion(guid, file("b.txt", "second text"), null, "2", "second");

		DocVersion[] versions = ix.getIx().ix().checkoutDoc(guid, "-1", EditInfoC.mbSordDocAtt, LockC.NO).getDocument().getDocs();
		assertEquals(2, versions.length);
		DocVersion current = ix.getIx().ix().checkoutSord(guid, EditInfoC.mbSordDocAtt, LockC.NO).getSord().getDocVersion();
		assertEquals("2", current.getVersion());
		File download = work.resolve("download.txt").toFile();
		ix.getIx().download(current.getUrl(), download);
		assertEquals("second text", Files.readString(download.toPath(), StandardCharsets.UTF_8));
		ix.close();
	}

	@Test
	void usersAndGroupsAreFound() throws Exception
	{
		ELOIXWrapper ix = admin();
		int annaId = ix.lookupUserName("anna");
		assertTrue(annaId >= 0);
		// A user's id given as text resolves to the same id, a group name resolves like a user
		// name, and an unknown name gives -1.
		assertEquals(annaId, ix.lookupUserName(Integer.toString(annaId)));
		int groupId = ix.lookupUserName("FTP-Users");
		assertTrue(groupId >= 0);
		assertEquals(-1, ix.lookupUserName("nobody"));

		ELOUser anna = ix.getUserInfo("anna");
		assertEquals("anna", anna.getUserName());
		assertTrue(Arrays.stream(anna.getGroupList()).anyMatch(g -> g == groupId));
		// An unknown name gives null from getUserInfo instead of a user.
		assertNull(ix.getUserInfo("nobody"));
		ix.close();
	}
}
