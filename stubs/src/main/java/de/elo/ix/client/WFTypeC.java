// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Workflow types.
 */
public class WFTypeC {

	public static final int ACTIVE = 2;
}
