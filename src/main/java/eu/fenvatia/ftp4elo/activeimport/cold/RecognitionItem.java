package eu.fenvatia.ftp4elo.activeimport.cold;

/**
 * One entry of a document type's fields; it belongs to the collection it was added to.
 */
public abstract class RecognitionItem {
	protected String name = "";
	protected RecognitionItemCollection parentCollection;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RecognitionItemCollection getParentCollection() {
		return parentCollection;
	}
}
