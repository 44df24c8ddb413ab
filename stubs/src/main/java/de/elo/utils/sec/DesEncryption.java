// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.utils.sec;

import de.elo.security.Utils;

/**
 * Reads encrypted passwords in the stand-in's own form (see de.elo.security.Utils: "STANDIN1:..."). Values
 * without that mark are not encrypted.
 */
public class DesEncryption {

	public DesEncryption() {
	}

	public static boolean isEncrypted(String s) {
		return Utils.isEncrypted1(s);
	}

	public String decrypt(String s) throws Exception {
		return Utils.decryptPassword1(s);
	}
}
