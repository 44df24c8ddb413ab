// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * The content side of a document: its versions and attachments.
 */
public class Document {

	private String objId;

	private DocVersion[] docs;

	private DocVersion[] atts;

	private DocVersion[] sigs;

	private DocVersion[] previews;

	public Document() {
	}

	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public DocVersion[] getDocs() {
		return docs;
	}

	public void setDocs(DocVersion[] docs) {
		this.docs = docs;
	}

	public DocVersion[] getAtts() {
		return atts;
	}

	public void setAtts(DocVersion[] atts) {
		this.atts = atts;
	}

	public DocVersion[] getSigs() {
		return sigs;
	}

	public void setSigs(DocVersion[] sigs) {
		this.sigs = sigs;
	}

	public DocVersion[] getPreviews() {
		return previews;
	}

	public void setPreviews(DocVersion[] previews) {
		this.previews = previews;
	}
}
