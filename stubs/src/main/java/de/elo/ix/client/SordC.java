// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Member constants of Sord. The static selectors are shared objects: callers may change their bits.
 */
public class SordC {

	public static final long mbId = 1L;
	public static final long mbGuid = 1L << 1;
	public static final long mbName = 1L << 2;
	public static final long mbType = 1L << 3;
	public static final long mbXDate = 1L << 4;
	public static final long mbDocVersionMembers = 1L << 54;

	public static SordZ mbLean = new SordZ(mbId | mbGuid | mbName | mbType | mbXDate);
	public static SordZ mbAll = new SordZ(-1L);
	public static SordZ mbAllIndex = new SordZ(-1L);
	public static SordZ mbOnlyId = new SordZ(mbId);
	public static SordZ mbOnlyUnlock = new SordZ(0L);

	public long getMbId() {
		return mbId;
	}

	public long getMbName() {
		return mbName;
	}

	public long getMbType() {
		return mbType;
	}

	public long getMbXDate() {
		return mbXDate;
	}

	public long getMbDocVersionMembers() {
		return mbDocVersionMembers;
	}

	public SordZ getMbLean() {
		return mbLean;
	}

	public SordZ getMbAllIndex() {
		return mbAllIndex;
	}
}
