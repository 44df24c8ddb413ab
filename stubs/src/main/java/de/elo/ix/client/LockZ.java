// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Lock mode of a checkout or checkin. The stand-in repository always returns whole objects.
 */
public class LockZ {

	private long bset;

	public LockZ() {
	}

	public LockZ(long bset) {
		this.bset = bset;
	}

	public long getBset() {
		return bset;
	}

	public void setBset(long bset) {
		this.bset = bset;
	}
}
