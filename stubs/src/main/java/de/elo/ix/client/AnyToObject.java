// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Converts between Java values and Any.
 */
public class AnyToObject {

	public static Any fromObject(Object obj) {
		Any any = new Any();
		any.setValue(obj);
		return any;
	}

	public static Object toObject(Any any) {
		return any != null ? any.getValue() : null;
	}
}
