package eu.fenvatia.ftp4elo.environment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Variables of a {@link SysEnvironment} with their references resolved, as handed to child
 * processes.
 */
public class EnvironmentVariables
{
	private final Map<String, String> variables;

	EnvironmentVariables(LinkedHashMap<String, String> variables)
	{
		this.variables = variables;
	}

	/**
	 * Returns a new, modifiable map of the variables.
	 */
	public Map<String, String> toStringMap()
	{
		return new HashMap<String, String>(variables);
	}
}
