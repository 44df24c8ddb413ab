// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Selects the members of a Sord to read or write. The stand-in repository always returns whole objects.
 */
public class SordZ {

	private long bset;

	public SordZ() {
	}

	public SordZ(long bset) {
		this.bset = bset;
	}

	public long getBset() {
		return bset;
	}

	public void setBset(long bset) {
		this.bset = bset;
	}
}
