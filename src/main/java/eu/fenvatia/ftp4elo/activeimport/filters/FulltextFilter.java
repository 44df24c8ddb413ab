package eu.fenvatia.ftp4elo.activeimport.filters;

import java.awt.geom.Rectangle2D;

/**
 * The text of a document, page by page (pages count from 0).
 */
public interface FulltextFilter {

	int getPageCount();

	/** One page per index from..to, each with one info (index 0) holding the page's text. */
	FulltextPage[] getFulltext(int fromPage, int toPage) throws Exception;

	/** One page per index from..to, each with one info per rectangle (its index) holding the text in it. */
	FulltextPage[] getFulltext(int fromPage, int toPage, Rectangle2D[] rectangles) throws Exception;

	void close();
}
