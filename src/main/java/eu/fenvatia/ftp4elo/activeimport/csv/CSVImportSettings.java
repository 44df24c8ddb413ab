package eu.fenvatia.ftp4elo.activeimport.csv;

import eu.fenvatia.serialization.xml.XMLSerializer;

import org.w3c.dom.Element;

/**
 * One database export of an import rule: the element
 * {@code <database dataSource="" table="" mode="INSERT|UPDATE" createTable="" metadataTable="" enabled="">}
 * with one {@code <field source="" destination="" type="" length="" primaryKey=""/>} per column.
 */
public class CSVImportSettings {

	private final Element element;
	private final FieldMappingCollection fieldMappings = new FieldMappingCollection();

	public CSVImportSettings(Element element) {
		this.element = element;
		for (Element field : XMLSerializer.children(element, "field")) {
			fieldMappings.add(new FieldMapping(field));
		}
	}

	/** @return the name of the data source in server.xml */
	public String getDataSourceName() {
		return element.getAttribute("dataSource");
	}

	public String getTableName() {
		return element.getAttribute("table");
	}

	/** @return "UPDATE", or anything else for INSERT */
	public String getImportMode() {
		return element.getAttribute("mode");
	}

	/** @return true when a missing table is created from the field mappings */
	public boolean isUpdateTableDefinition() {
		return Boolean.parseBoolean(element.getAttribute("createTable").trim());
	}

	/** @return the meta table whose rows each give one record, "" for one record per document */
	public String getMetadataTableName() {
		return element.getAttribute("metadataTable");
	}

	/** @return false only when the attribute enabled says so */
	public boolean isEnabled() {
		return !element.getAttribute("enabled").trim().equalsIgnoreCase("false");
	}

	/** @return true when there is no table or no field to write */
	public boolean isEmpty() {
		return getTableName().isEmpty() || fieldMappings.isEmpty();
	}

	public FieldMappingCollection fieldMappings() {
		return fieldMappings;
	}
}
