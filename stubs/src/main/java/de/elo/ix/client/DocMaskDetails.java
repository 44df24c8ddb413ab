// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Details of a mask.
 */
public class DocMaskDetails {

	private int archivingMode;

	public DocMaskDetails() {
	}

	public int getArchivingMode() {
		return archivingMode;
	}

	public void setArchivingMode(int archivingMode) {
		this.archivingMode = archivingMode;
	}
}
