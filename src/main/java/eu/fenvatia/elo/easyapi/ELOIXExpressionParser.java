package eu.fenvatia.elo.easyapi;

import eu.fenvatia.parsers.ExpressionParser;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.slf4j.Logger;

/**
 * Expression parser of an import rule. It hosts the rule's scripts: user functions that "!"
 * expressions can call, and the event script whose functions are called at the steps of an
 * import.
 */
public class ELOIXExpressionParser extends ExpressionParser {

	/** the event script, null when there is none */
	private String script = null;

	/** The rule's repository connection is not needed by the parser. */
	public ELOIXExpressionParser(ELOIXWrapper ixWrapper)
	{
	}

	/**
	 * Adds script code with user functions for the expressions.
	 *
	 * @param scriptCode JavaScript code
	 * @throws ScriptException on a syntax or runtime error of the code
	 */
	public void addScriptCode(String scriptCode) throws ScriptException
	{
		if (scriptCode != null && scriptCode.length() > 0)
			getScriptEngine().eval(scriptCode);
	}

	/**
	 * Adds an event script: its functions are called by {@link #callEventMethod}.
	 *
	 * @param scriptCode JavaScript code
	 * @throws ScriptException on a syntax or runtime error of the code
	 */
	public void addScript(String scriptCode) throws ScriptException
	{
		if (scriptCode != null && scriptCode.length() > 0)
		{
			getScriptEngine().eval(scriptCode);
			this.script = this.script == null ? scriptCode : this.script + scriptCode;
		}
	}

	/**
	 * @return the event script, null when none was added
	 */
	public String getScript()
	{
		return this.script;
	}

	/**
	 * Binds a variable that scripts and expressions see.
	 *
	 * @param name variable name
	 * @param value value
	 */
	public void setScriptVariable(String name, Object value)
	{
		ScriptEngine engine = getScriptEngine();
		synchronized (engine)
		{
			engine.put(name, value);
		}
	}

	/**
	 * Calls the script function of an event with the given parameter. A missing function does
	 * nothing; an error of the function is logged.
	 *
	 * @param eventName function name
	 * @param param parameter, or null to call the function without one
	 * @param logger logger for errors
	 */
	public void callEventMethod(String eventName, Object param, Logger logger)
	{
		ScriptEngine engine = getScriptEngine();
		synchronized (engine)
		{
			Object fn = engine.get(eventName);
			if (!(fn instanceof ScriptObjectMirror) || !((ScriptObjectMirror) fn).isFunction())
				return;

			try
			{
				if (param != null)
					((Invocable) engine).invokeFunction(eventName, param);
				else
					((Invocable) engine).invokeFunction(eventName);
			}
			catch (Exception ex)
			{
				if (logger != null && logger.isErrorEnabled())
					logger.error("Error calling event method " + eventName + ": ", ex);
			}
		}
	}
}
