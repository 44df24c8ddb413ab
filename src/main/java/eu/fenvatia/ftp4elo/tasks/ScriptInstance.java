package eu.fenvatia.ftp4elo.tasks;

import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Runs the JavaScript file of a task (Nashorn). The script sees its arguments as the global
 * "arguments" (a Java String[]: arguments.length, arguments[0]), print() writes to the task log,
 * and "writer" is the task log's PrintWriter (null when the task has no log file).
 */
public class ScriptInstance {

	private final PrintWriter writer;
	private final String scriptFile;
	private final String[] args;

	public ScriptInstance(PrintWriter writer, String scriptFile, String[] args) {
		this.writer = writer;
		this.scriptFile = scriptFile;
		this.args = args;
	}

	/**
	 * Runs the script to its end.
	 *
	 * @throws Exception when the file cannot be read or the script fails
	 */
	public void run() throws Exception {
		ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
		ScriptContext context = engine.getContext();
		if (writer != null) {
			context.setWriter(writer);
			context.setErrorWriter(writer);
		}
		engine.put("arguments", args);
		engine.put(ScriptEngine.FILENAME, scriptFile);
		engine.put("writer", writer);
		try (Reader reader = Files.newBufferedReader(Paths.get(scriptFile), StandardCharsets.UTF_8)) {
			engine.eval(reader);
		}
	}
}
