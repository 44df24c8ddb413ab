// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Details of a repository object.
 */
public class SordDetails {

	private int archivingMode;

	public SordDetails() {
	}

	public int getArchivingMode() {
		return archivingMode;
	}

	public void setArchivingMode(int archivingMode) {
		this.archivingMode = archivingMode;
	}
}
