// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Options of a delete: deleteFinally removes the object instead of marking it deleted.
 */
public class DeleteOptions {

	private boolean deleteFinally;

	public DeleteOptions() {
	}

	public boolean isDeleteFinally() {
		return deleteFinally;
	}

	public void setDeleteFinally(boolean deleteFinally) {
		this.deleteFinally = deleteFinally;
	}
}
