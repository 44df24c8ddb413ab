// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Member constants of ConfigFile: with or without the file data.
 */
public class ConfigFileC {

	public static ConfigFileZ mbAll = new ConfigFileZ(-1L);
	public static ConfigFileZ mbNoFileData = new ConfigFileZ(1L);
}
