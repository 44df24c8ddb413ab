// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Access bits of an AclItem.
 */
public class AccessC {

	public static final int LUR_READ = 1;
	public static final int LUR_WRITE = 2;
	public static final int LUR_DELETE = 4;
	public static final int LUR_EDIT = 8;
	public static final int LUR_LIST = 16;
}
