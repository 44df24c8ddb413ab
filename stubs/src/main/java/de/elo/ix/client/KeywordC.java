// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Member constants of Keyword.
 */
public class KeywordC {

	public static KeywordZ mbEdit = new KeywordZ(-1L);

	public KeywordZ getMbEdit() {
		return mbEdit;
	}
}
