package eu.fenvatia.ftp4elo.activeimport.cold;

import java.util.ArrayList;

/**
 * Items of a document type (parent null) or of a container; an added item gets this collection as its parent.
 */
public class RecognitionItemCollection extends ArrayList<RecognitionItem> {
	private static final long serialVersionUID = 1L;
	protected final RecognitionItem parentItem;

	public RecognitionItemCollection(RecognitionItem parentItem) {
		this.parentItem = parentItem;
	}

	@Override
	public boolean add(RecognitionItem item) {
		item.parentCollection = this;
		return super.add(item);
	}

	public RecognitionItem getParentItem() {
		return parentItem;
	}
}
