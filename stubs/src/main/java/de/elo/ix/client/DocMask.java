// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * A mask (keywording form) with its lines.
 */
public class DocMask {

	private int id;

	private String guid;

	private String name;

	private DocMaskLine[] lines;

	private String index;

	private DocMaskDetails details;

	private java.util.List<Object> aspectAssocs;

	public DocMask() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DocMaskLine[] getLines() {
		return lines;
	}

	public void setLines(DocMaskLine[] lines) {
		this.lines = lines;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public DocMaskDetails getDetails() {
		return details;
	}

	public void setDetails(DocMaskDetails details) {
		this.details = details;
	}

	public java.util.List<Object> getAspectAssocs() {
		return aspectAssocs;
	}

	public void setAspectAssocs(java.util.List<Object> aspectAssocs) {
		this.aspectAssocs = aspectAssocs;
	}
}
