// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Selects the members of a mask. The stand-in repository always returns whole objects.
 */
public class DocMaskZ {

	private long bset;

	public DocMaskZ() {
	}

	public DocMaskZ(long bset) {
		this.bset = bset;
	}

	public long getBset() {
		return bset;
	}

	public void setBset(long bset) {
		this.bset = bset;
	}
}
