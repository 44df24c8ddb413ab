// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * One page of a search.
 */
public class FindResult {

	private Sord[] sords;

	private String[] ids;

	private WFDiagram[] workflows;

	private String searchId;

	private boolean moreResults;

	public FindResult() {
	}

	public Sord[] getSords() {
		return sords;
	}

	public void setSords(Sord[] sords) {
		this.sords = sords;
	}

	public String[] getIds() {
		return ids;
	}

	public void setIds(String[] ids) {
		this.ids = ids;
	}

	public WFDiagram[] getWorkflows() {
		return workflows;
	}

	public void setWorkflows(WFDiagram[] workflows) {
		this.workflows = workflows;
	}

	public String getSearchId() {
		return searchId;
	}

	public void setSearchId(String searchId) {
		this.searchId = searchId;
	}

	public boolean isMoreResults() {
		return moreResults;
	}

	public void setMoreResults(boolean moreResults) {
		this.moreResults = moreResults;
	}
}
