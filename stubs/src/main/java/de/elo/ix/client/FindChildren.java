// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Search for the children of a folder.
 */
public class FindChildren {

	private String parentId;

	private boolean mainParent;

	public FindChildren() {
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public boolean isMainParent() {
		return mainParent;
	}

	public void setMainParent(boolean mainParent) {
		this.mainParent = mainParent;
	}
}
