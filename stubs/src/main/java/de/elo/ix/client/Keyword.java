// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * One entry of a keyword list tree.
 */
public class Keyword {

	private String id;

	private String text;

	private Keyword[] children;

	public Keyword() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Keyword[] getChildren() {
		return children;
	}

	public void setChildren(Keyword[] children) {
		this.children = children;
	}
}
