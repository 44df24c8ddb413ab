/*
 * Loads the shipped configuration from res/conf and checks that it lands where the daemon reads it
 * and holds the shipped settings. These are one enabled repository "main", FTP on 2121, SFTP on
 * 2222, HTTP on 8040 and one LPR port 5515. It also checks the one enabled import folder "xml"
 * with its XML import action.
 */
package eu.fenvatia.ftp4elo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;

import org.junit.jupiter.api.Test;

public class ELOFtpConfigTest {

	@Test
	public void shippedServerXmlLoadsIntoWhatTheDaemonReads() throws Exception {
		// The path is relative to the working directory, so the test must run from the project
		// root.
		File confDir = new File("res/conf");
		ELOFtpConfigStore store = ELOFtpConfigStore.fromDir(confDir);
		ELOFtpConfig config = store.getConfig();

		// Loading the store also makes its config both the current config and the singleton, so
		// all three return one object.
		assertSame(config, ELOFtpConfig.getCurrentConfig());
		assertSame(config, ELOFtpConfig.getSingleton());

		ELOFtpIXConfig[] reps = config.repositories().getELORepositories();
		assertEquals(1, reps.length);
		assertEquals("main", reps[0].getAliasName());
		assertEquals("http://localhost:9090/ix-Archive/ix", reps[0].getRepositoryUrl());
		assertTrue(reps[0].isEnabled());

		assertTrue(config.isFtpEnabled());
		assertEquals(2121, config.getPort());
		assertEquals("@", config.getUserPartDelimiter());
		assertTrue(config.getSftpServerSettings().isSftpEnabled());
		assertEquals(2222, config.getSftpServerSettings().getPort());
		assertTrue(config.getHttpServerSettings().isEnabled());
		assertTrue(config.getHttpServerSettings().getHttpConnectorEnabled());
		assertEquals(8040, config.getHttpServerSettings().getPort());
		assertEquals(1, config.getLprPorts().size());
		assertTrue(config.getLprPorts().get(0).isEnabled());
		assertEquals(5515, config.getLprPorts().get(0).getPort());

		ImportDir[] dirs = config.importdirs().getEnabledImportDirs();
		assertEquals(1, dirs.length);
		assertEquals("xml", dirs[0].getAlias());
		// The folder path comes out absolute against the working directory, and the folder must
		// already exist.
		assertEquals(new File("res/import/xml").getAbsoluteFile(), new File(dirs[0].getPath()));
		assertTrue(new File(dirs[0].getPath()).isDirectory());
		assertTrue(dirs[0].getInterval() > 0);
		assertEquals("eu.fenvatia.ftp4elo.activeimport.xml.XMLImportAction", dirs[0].actions().get(0).getClassName());
		assertEquals("importrules.xml", dirs[0].actions().get(0).getString("importrulesfile"));
	}
}
