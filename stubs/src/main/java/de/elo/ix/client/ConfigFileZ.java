// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Selects the members of a config file. The stand-in repository always returns whole objects.
 */
public class ConfigFileZ {

	private long bset;

	public ConfigFileZ() {
	}

	public ConfigFileZ(long bset) {
		this.bset = bset;
	}

	public long getBset() {
		return bset;
	}

	public void setBset(long bset) {
		this.bset = bset;
	}
}
