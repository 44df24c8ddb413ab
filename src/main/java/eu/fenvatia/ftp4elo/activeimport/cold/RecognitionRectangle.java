package eu.fenvatia.ftp4elo.activeimport.cold;

import java.awt.geom.Rectangle2D;

/**
 * A region of a page (points, 1/72 inch, from the top left corner); its items are matched against the text in it.
 */
public class RecognitionRectangle extends RecognitionContainer {
	protected double x;
	protected double y;
	protected double width;
	protected double height;
	protected String fulltext;

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public String getFulltext() {
		return fulltext;
	}

	public void setFulltext(String fulltext) {
		this.fulltext = fulltext;
	}

	public Rectangle2D toRectangleF() {
		return new Rectangle2D.Double(x, y, width, height);
	}
}
