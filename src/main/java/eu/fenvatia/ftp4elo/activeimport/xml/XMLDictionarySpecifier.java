package eu.fenvatia.ftp4elo.activeimport.xml;

import org.w3c.dom.Element;

/**
 * Turns each row of a data service's answer table into one "{name}" dictionary entry, taken from
 * the row's name and value fields (lower case, as the answer's cell names are stored).
 */
public class XMLDictionarySpecifier {

	private final String tableName;
	private final String nameField;
	private final String valueField;

	public XMLDictionarySpecifier(Element element)
	{
		tableName = element.getAttribute("table");
		nameField = element.getAttribute("nameField").toLowerCase();
		valueField = element.getAttribute("valueField").toLowerCase();
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getNameField()
	{
		return nameField;
	}

	public String getValueField()
	{
		return valueField;
	}
}
