package eu.fenvatia.ftp4elo.activeimport.csv;

import java.util.ArrayList;

/**
 * The field mappings of one database export.
 */
public class FieldMappingCollection extends ArrayList<FieldMapping> {

	private static final long serialVersionUID = 1L;

	/** @return the mapping whose destination column has this name (ignoring case), or null */
	public FieldMapping getByDestinationName(String name) {
		for (FieldMapping fm : this) {
			if (fm.getDestination() != null && fm.getDestination().equalsIgnoreCase(name)) {
				return fm;
			}
		}
		return null;
	}
}
