/*
 * Tests ImportDirThreadImpl.runActions with two stub actions that report into the shared list
 * calls, which clear empties before each test. importDir wraps the given action XML in an import
 * dir element over the temporary directory and parses it with ImportDir.fromElement. The tests
 * then check which actions ran, in what order, and what the job recorded about errors.
 */
package eu.fenvatia.ftp4elo.activeimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ImportDirThreadImplTest {

	/**
	 * Static so the action instances can reach it, since the tests never construct those instances
	 * themselves.
	 */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** records its "name" parameter */
	public static class RecordingAction extends ActionBase {
		@Override
		public boolean execute(ImportDir importDir, ImportAction action)
		{
			// Entries read alias:name, for example job1:first; a missing name parameter gives
			// job1:null through the null default.
			calls.add(importDir.getAlias() + ":" + getString(action, "name", null));
			return true;
		}

		@Override
		public void destroy()
		{
		}
	}

	/** fails with its "message" parameter */
	public static class FailingAction extends ActionBase {
		@Override
		public boolean execute(ImportDir importDir, ImportAction action)
		{
			throw new IllegalStateException(action.getString("message"));
		}

		@Override
		public void destroy()
		{
		}
	}

	@TempDir
	File dir;

	@BeforeEach
	void clear()
	{
		calls.clear();
	}

	private ImportDir importDir(String actionsXml) throws Exception
	{
		String xml = "<importDir alias=\"job1\" path=\"" + dir.getPath() + "\" interval=\"0\"><actions>" + actionsXml + "</actions></importDir>";
		return ImportDir.fromElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
	}

	@Test
	void runsActionsInOrder() throws Exception
	{
		// The first parameter is spelt Name, yet job1:first is expected, so the name lookup has to
		// ignore case.
		ImportDir job = importDir(FileActionsTest.action(RecordingAction.class, "Name", "first") + FileActionsTest.action(RecordingAction.class, "name", "second"));

		ImportDirThreadImpl.runActions(job);

		assertEquals(List.of("job1:first", "job1:second"), calls);
		assertEquals(0, job.getErrorCount());
	}

	@Test
	void failingActionStopsRunAndIsCounted() throws Exception
	{
		ImportDir job = importDir(FileActionsTest.action(FailingAction.class, "message", "disk full") + FileActionsTest.action(RecordingAction.class, "name", "never"));

		// The same job runs twice to show that the error count does not add up across runs and the
		// message is not queued twice.
		assertThrows(IllegalStateException.class, () -> ImportDirThreadImpl.runActions(job));
		assertThrows(IllegalStateException.class, () -> ImportDirThreadImpl.runActions(job));

		// Empty because the failing first action ends each run before the recording action is
		// reached.
		assertEquals(List.of(), calls);
		// the counter counts the last run, the history keeps the same message once
		assertEquals(1, job.getErrorCount());
		assertEquals(List.of("disk full"), new ArrayList<String>(job.getErrorQueue()));
	}
}
