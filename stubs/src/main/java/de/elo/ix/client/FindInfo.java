// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Search criteria.
 */
public class FindInfo {

	private FindChildren findChildren;

	private FindByIndex findByIndex;

	private FindOptions findOptions;

	public FindInfo() {
	}

	public FindChildren getFindChildren() {
		return findChildren;
	}

	public void setFindChildren(FindChildren findChildren) {
		this.findChildren = findChildren;
	}

	public FindByIndex getFindByIndex() {
		return findByIndex;
	}

	public void setFindByIndex(FindByIndex findByIndex) {
		this.findByIndex = findByIndex;
	}

	public FindOptions getFindOptions() {
		return findOptions;
	}

	public void setFindOptions(FindOptions findOptions) {
		this.findOptions = findOptions;
	}
}
