// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Types of UserInfo: users and groups share one id space.
 */
public class UserInfoC {

	public static final int TYPE_USER = 0;
	public static final int TYPE_GROUP = 1;
}
