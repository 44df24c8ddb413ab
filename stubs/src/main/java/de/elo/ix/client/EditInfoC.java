// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Member constants of EditInfo.
 */
public class EditInfoC {

	public static EditInfoZ mbOnlyId = new EditInfoZ(1L, SordC.mbOnlyId);
	public static EditInfoZ mbSord = new EditInfoZ(2L, SordC.mbAll);
	public static EditInfoZ mbSordLean = new EditInfoZ(2L, SordC.mbLean);
	public static EditInfoZ mbSordDoc = new EditInfoZ(6L, SordC.mbAll);
	public static EditInfoZ mbSordDocAtt = new EditInfoZ(14L, SordC.mbAll);

	public EditInfoZ getMbSord() {
		return mbSord;
	}

	public EditInfoZ getMbSordLean() {
		return mbSordLean;
	}

	public EditInfoZ getMbSordDoc() {
		return mbSordDoc;
	}

	public EditInfoZ getMbSordDocAtt() {
		return mbSordDocAtt;
	}
}
