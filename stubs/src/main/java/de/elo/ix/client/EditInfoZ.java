// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Selects the members of an EditInfo. The stand-in repository always returns whole objects.
 */
public class EditInfoZ {

	private long bset;

	public EditInfoZ() {
	}

	private SordZ sordZ;

	public EditInfoZ(long bset, SordZ sordZ) {
		this.bset = bset;
		this.sordZ = sordZ;
	}

	public SordZ getSordZ() {
		return sordZ;
	}

	public void setSordZ(SordZ sordZ) {
		this.sordZ = sordZ;
	}

	public long getBset() {
		return bset;
	}

	public void setBset(long bset) {
		this.bset = bset;
	}
}
