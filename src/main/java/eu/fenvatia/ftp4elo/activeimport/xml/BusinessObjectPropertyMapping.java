package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.UUID;

import org.w3c.dom.Element;

/**
 * One property of a business object mapping: the value (expression) imported into the property,
 * and the index field the property is written to.
 */
public class BusinessObjectPropertyMapping {

	private final UUID propertyId;
	private final String importMapping;
	private final String exportMapping;

	public BusinessObjectPropertyMapping(Element element)
	{
		propertyId = UUID.fromString(element.getAttribute("property").trim());
		importMapping = element.getAttribute("import");
		exportMapping = element.getAttribute("export");
	}

	public UUID getPropertyID()
	{
		return propertyId;
	}

	public String getImportMapping()
	{
		return importMapping;
	}

	public String getExportMapping()
	{
		return exportMapping;
	}
}
