package eu.fenvatia.ftp4elo.activeimport.automationservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpConfigStore;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirThreadImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An automation service job: a search in the stand-in repository whose hits the XML import rules update.
 */
class AutomationServiceActionTest
{
	@TempDir
	static Path standinDir;

	@TempDir
	Path conf;

	/** Each test gets a fresh stand-in repository (wrappers are kept by repository id). */
	private final String repo = "auto" + System.nanoTime();

	private ELOIXWrapper ix;

	@BeforeAll
	static void pointStandinToTempDir()
	{
		System.setProperty("ix.standin.dir", standinDir.toString());
	}

	private ImportDir job(String rule, String params) throws Exception
	{
		Files.writeString(conf.resolve("importrules.xml"), "<importrules>" + rule + "</importrules>");
		Files.writeString(conf.resolve("server.xml"), "<server><repositories><repository id='" + repo + "' alias='" + repo + "' type='ELO' enabled='true' url='http://127.0.0.1/" + repo
				+ "' userName='Administrator' password='admin'/></repositories><importDirs><importDir alias='auto' path='" + conf
				+ "' enabled='true' interval='0' repositoryId='" + repo + "'><actions><action class='" + AutomationServiceAction.class.getName()
				+ "' enabled='true'><param name='importrulesfile'>importrules.xml</param>" + params
				+ "<searchquery mask='Basic entry'><criterion name='AUTHOR'>open</criterion></searchquery>"
				+ "<variables><variable name='state'>done</variable></variables></action></actions></importDir></importDirs></server>");
		// Set after the files are written and before they are loaded.
		ELOFtpGlobals.ConfigDir = conf.toFile();
		ImportDir job = ELOFtpConfigStore.fromDir(conf.toFile()).getConfig().importdirs().getEnabledImportDirs()[0];
		// The wrapper stays in ix for store and author; checkConnection runs before returning, so
		// a connection failure stops the test here.
		ix = new ELOIXWrapper(ELOFtpConfig.getCurrentConfig().repositories().getELORepositories()[0]);
		ix.checkConnection();
		return job;
	}

	private String store(String subject, String author) throws Exception
	{
		Path file = Files.writeString(conf.resolve(subject + ".txt"), subject);
		// Returns the new entry's id, which author and the id queue use as its GUID; the text file
		// holds just the subject.
		return ix.storeDocument(file.toFile(), null, subject, null, null, null, "Basic entry", new String[] {"SUBJECT", "AUTHOR"},
				new String[] {subject, author}, "1", null);
	}

	private String author(String guid) throws Exception
	{
		ObjKey[] keys = ix.getIx().ix().checkoutSord(guid, EditInfoC.mbSord, LockC.NO).getSord().getObjKeys();
		return Arrays.stream(keys).filter(k -> k.getName().equals("AUTHOR")).map(k -> k.getData()[0]).findFirst().orElse(null);
	}

	@Test
	void hitsOrQueuedIdsRunTheXmlImportRule() throws Exception
	{
		ImportDir job = job("<rule name='auto' matchFileName='Document$*'><mapping source='&lt;state&gt;' destination='AUTHOR'/></rule>", "");
		String a = store("a", "open");
		String b = store("b", "open");
		String c = store("c", "closed");

		// c does not match the search because its AUTHOR is closed, yet with its id queued the
		// first run updates only c and leaves the hits a and b open.
		job.addToIdQueue(new String[] {c});
		ImportDirThreadImpl.runActions(job);
		assertEquals(Arrays.asList("open", "open", "done"), Arrays.asList(author(a), author(b), author(c)));

		// With the queue used up, this run takes the search hits, so a and b now get done from the
		// variable state.
		ImportDirThreadImpl.runActions(job);
		assertEquals(Arrays.asList("done", "done"), Arrays.asList(author(a), author(b)));
		assertEquals(0, job.getErrorCount());

		String d = store("d", "open");
		// execute called directly on the job's action instance also works outside runActions and
		// returns true on success.
		assertTrue(job.getActionInstance(job.actions().get(0)).execute(job, job.actions().get(0)));
		assertEquals("done", author(d));
	}

	@Test
	void failingHitWaitsForItsRetryTimeThenGetsTheErrorAction() throws Exception
	{
		// The rule names a mask that does not exist, so processing each hit fails.
		ImportDir job = job("<rule name='broken' matchFileName='Document$*' docType='No such mask'/>",
				"<param name='maxretries'>0</param><param name='erroraction'>UpdateKeys</param><param name='errortarget'>AUTHOR=failed</param>");
		String a = store("a", "open");

		ImportDirThreadImpl.runActions(job);
		assertEquals(1, job.getErrorCount());
		// The second run leaves a alone and counts no error, because a is still inside its retry
		// wait.
		ImportDirThreadImpl.runActions(job);
		assertEquals(0, job.getErrorCount());
		assertEquals("open", author(a));

		AutomationServiceAction.ObjectIDRegistry registry = (AutomationServiceAction.ObjectIDRegistry) job.registerTag("AutomationServiceObjectIDRegistry",
				job.actions().get(0), AutomationServiceAction.ObjectIDRegistry.class);
		// Moving the last attempt 600000 ms (ten minutes) into the past ends the wait; this only
		// reaches a's entry because registerTag hands back the registry the action itself filled.
		registry.ErrorIDList.get(a).LastTryTime -= 600_000L;
		ImportDirThreadImpl.runActions(job);
		assertEquals(1, job.getErrorCount());
		assertEquals("failed", author(a));
	}

	@Test
	void failingWorkflowHitGetsTheErrorActionOnItsObject() throws Exception
	{
		// the first searchquery is the one read: the active workflows of the template "Approval"
		ImportDir job = job("<rule name='broken' matchFileName='Document$*' docType='No such mask'/>",
				"<param name='erroraction'>UpdateKeys</param><param name='errortarget'>AUTHOR=failed</param><searchquery workflowTemplateId='Approval'/>");
		String a = store("a", "open");
		// a becomes the object of an active Approval workflow, which the first search query finds.
		ix.startWorkflow(a, "Approval", "check a");

		ImportDirThreadImpl.runActions(job);
		assertEquals("failed", author(a));
	}
}
