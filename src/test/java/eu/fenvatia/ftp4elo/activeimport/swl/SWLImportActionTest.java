/*
 * Runs an import dir whose only action is SWLImportAction twice and checks the keyword list it
 * leaves in the repository. A .swl file named COLORS becomes the keyword list COLORS and is
 * removed from the folder. A second file with the same name then replaces the whole list, so
 * entries missing from it are gone afterwards.
 */
package eu.fenvatia.ftp4elo.activeimport.swl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.elo.ix.client.Keyword;
import de.elo.ix.client.KeywordC;
import de.elo.ix.client.LockC;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpConfigStore;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirThreadImpl;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A keyword-list job: .swl files in the job's folder replace the keyword list of their name in the stand-in.
 */
class SWLImportActionTest
{
	/**
	 * System.nanoTime gives each run its own repository URL.
	 */
	private static final String URL = "http://127.0.0.1/ix-swl-test-" + System.nanoTime() + "/ix";

	@TempDir
	Path dir;

	/** The tree as text: "id=text" per entry, children in brackets. */
	private static String tree(Keyword k)
	{
		// Drops the id up to and including its first '.', keeping the part the assertions compare;
		// with no '.' indexOf gives -1, so the whole id stays. A null text prints as "null", as
		// the root's does.
		StringBuilder sb = new StringBuilder(k.getId().substring(k.getId().indexOf('.') + 1) + "=" + k.getText());
		if (k.getChildren() != null && k.getChildren().length > 0)
		{
			sb.append("[");
			for (Keyword c : k.getChildren())
				sb.append(tree(c)).append(" ");
			sb.append("]");
		}
		return sb.toString();
	}

	@Test
	void swlFileBecomesTheKeywordListAndTheNextReplacesIt() throws Exception
	{
		System.setProperty("ix.standin.dir", dir.resolve("standin").toString());
		Files.writeString(dir.resolve("server.xml"), "<server><repositories><repository id='swl' alias='swl' type='ELO' enabled='true' url='" + URL
				+ "' userName='Administrator' password='admin'/></repositories><importDirs><importDir alias='swl' path='" + dir
				+ "' enabled='true' interval='0' repositoryId='swl'><actions><action class='" + SWLImportAction.class.getName()
				+ "' enabled='true'/></actions></importDir></importDirs></server>");
		ImportDir job = ELOFtpConfigStore.fromDir(dir.toFile()).getConfig().importdirs().getEnabledImportDirs()[0];
		ELOIXWrapper ix = new ELOIXWrapper(ELOFtpConfig.getCurrentConfig().repositories().getELORepositories()[0]);
		ix.checkConnection();

		// The leading digit is the depth: red and blue sit at 0, dark and light under red, wine
		// under dark. Each level adds two letters to the id, giving AA, AAAA, AAAAAA, AAAB and AB.
		Files.writeString(dir.resolve("COLORS.swl"), "0red\n1dark\n2wine\n1light\n0blue\n");
		ImportDirThreadImpl.runActions(job);
		assertFalse(dir.resolve("COLORS.swl").toFile().exists());
		Keyword[] list = ix.getIx().ix().checkoutKeywords(new String[] {"COLORS"}, KeywordC.mbEdit, -1, LockC.NO);
		assertEquals("COLORS=null[AA=red[AAAA=dark[AAAAAA=wine ] AAAB=light ] AB=blue ]", tree(list[0]));

		Files.writeString(dir.resolve("COLORS.swl"), "0red\n0blue\n1navy\n");
		ImportDirThreadImpl.runActions(job);
		list = ix.getIx().ix().checkoutKeywords(new String[] {"COLORS"}, KeywordC.mbEdit, -1, LockC.NO);
		assertEquals("COLORS=null[AA=red AB=blue[ABAA=navy ] ]", tree(list[0]));
	}
}
