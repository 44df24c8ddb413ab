// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Which users checkoutUsers reads: ALL_USERS when no ids are given, BY_IDS for the given names or ids.
 */
public class CheckoutUsersC {

	public static CheckoutUsersZ ALL_USERS = new CheckoutUsersZ(1L);
	public static CheckoutUsersZ BY_IDS = new CheckoutUsersZ(2L);

	public CheckoutUsersZ getALL_USERS() {
		return ALL_USERS;
	}
}
