/*
 * Groups recognition items under one parent item.
 */
package eu.fenvatia.ftp4elo.activeimport.cold;

import eu.fenvatia.serialization.xml.XMLArray;
import eu.fenvatia.serialization.xml.XMLArrayItem;

/**
 * An item holding other items.
 */
public abstract class RecognitionContainer extends RecognitionItem {
	/**
	 * The collection receives this container as its owner when it is built.
	 */
	protected RecognitionItemCollection items = new RecognitionItemCollection(this);

	@XMLArray("items")
	@XMLArrayItem("item")
	public RecognitionItemCollection getItems() {
		return items;
	}
}
