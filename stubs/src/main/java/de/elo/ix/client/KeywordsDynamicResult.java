// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Result of a dynamic keyword list: column names and rows.
 */
public class KeywordsDynamicResult {

	private java.util.List<String> keyNames;

	private java.util.List<java.util.List<String>> table;

	public KeywordsDynamicResult() {
	}

	public java.util.List<String> getKeyNames() {
		return keyNames;
	}

	public void setKeyNames(java.util.List<String> keyNames) {
		this.keyNames = keyNames;
	}

	public java.util.List<java.util.List<String>> getTable() {
		return table;
	}

	public void setTable(java.util.List<java.util.List<String>> table) {
		this.table = table;
	}
}
