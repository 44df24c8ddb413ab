// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Lock modes: YES takes the lock on checkout and releases it on checkin, NO leaves locks alone.
 */
public class LockC {

	public static LockZ NO = new LockZ(0L);
	public static LockZ YES = new LockZ(1L);

	public LockZ getNO() {
		return NO;
	}

	public LockZ getYES() {
		return YES;
	}
}
