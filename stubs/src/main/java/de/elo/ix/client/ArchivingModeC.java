// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Archiving modes of an object or mask.
 */
public class ArchivingModeC {

	public static final int READWRITE = 1;

	public int getREADWRITE() {
		return READWRITE;
	}
}
