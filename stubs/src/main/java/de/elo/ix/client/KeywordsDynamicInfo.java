// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Request for a dynamic keyword list.
 */
public class KeywordsDynamicInfo {

	private DocMaskLine maskLineFocus;

	private Sord sord;

	public KeywordsDynamicInfo() {
	}

	public DocMaskLine getMaskLineFocus() {
		return maskLineFocus;
	}

	public void setMaskLineFocus(DocMaskLine maskLineFocus) {
		this.maskLineFocus = maskLineFocus;
	}

	public Sord getSord() {
		return sord;
	}

	public void setSord(Sord sord) {
		this.sord = sord;
	}
}
