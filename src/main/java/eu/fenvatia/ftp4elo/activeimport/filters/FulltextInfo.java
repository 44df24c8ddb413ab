package eu.fenvatia.ftp4elo.activeimport.filters;

/**
 * One text of a page: of the whole page (index 0) or of the rectangle with this index.
 */
public class FulltextInfo {
	private final int index;
	private final String data;

	public FulltextInfo(int index, String data) {
		this.index = index;
		this.data = data;
	}

	public int getIndex() {
		return index;
	}

	public String getData() {
		return data;
	}
}
