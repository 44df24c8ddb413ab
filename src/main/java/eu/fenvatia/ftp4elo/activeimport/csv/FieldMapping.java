package eu.fenvatia.ftp4elo.activeimport.csv;

import org.w3c.dom.Element;

/**
 * One column of a database export: the source expression (with {$Value} the column's CSV value),
 * the destination column, its SQL type and length, and whether it identifies the row in UPDATE.
 */
public class FieldMapping {

	private final Element element;

	public FieldMapping(Element element) {
		this.element = element;
	}

	public String getSource() {
		return element.getAttribute("source");
	}

	public String getDestination() {
		return element.getAttribute("destination");
	}

	/** @return the SQL type, "" for varchar */
	public String getSqlType() {
		return element.getAttribute("type");
	}

	public String getLength() {
		return element.getAttribute("length");
	}

	public boolean isPrimaryKey() {
		return Boolean.parseBoolean(element.getAttribute("primaryKey").trim());
	}
}
