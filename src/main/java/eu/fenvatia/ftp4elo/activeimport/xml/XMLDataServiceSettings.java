package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.serialization.xml.XMLSerializer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The data service of an import rule:
 * {@code <dataService type="UDS|SAPIdxConnector|JDBC" method="GET|POST" dataSource="" enabled="">}
 * with {@code <parameter name="" value="" required=""/>} and
 * {@code <dictionary table="" nameField="" valueField=""/>} children.
 */
public class XMLDataServiceSettings {

	private final Element element;
	private final List<XMLDataServiceParameter> parameters = new ArrayList<XMLDataServiceParameter>();
	private final List<XMLDictionarySpecifier> dictionarySpecifiers = new ArrayList<XMLDictionarySpecifier>();

	public XMLDataServiceSettings(Element element)
	{
		this.element = element;
		for (Element e : XMLSerializer.children(element, "parameter"))
			parameters.add(new XMLDataServiceParameter(e));
		for (Element e : XMLSerializer.children(element, "dictionary"))
			dictionarySpecifiers.add(new XMLDictionarySpecifier(e));
	}

	/** @return false only when the attribute enabled says so */
	public boolean isUseDataService()
	{
		return !element.getAttribute("enabled").trim().equalsIgnoreCase("false");
	}

	public DataServiceType getServiceType()
	{
		for (DataServiceType type : DataServiceType.values())
		{
			if (type.name().equalsIgnoreCase(element.getAttribute("type").trim()))
				return type;
		}
		return DataServiceType.UDS;
	}

	/** @return the HTTP method, GET when left out */
	public String getHttpMethod()
	{
		String method = element.getAttribute("method");
		return method.isEmpty() ? "GET" : method;
	}

	/** @return the data source name in server.xml (JDBC) */
	public String getDataSourceId()
	{
		return element.getAttribute("dataSource");
	}

	public List<XMLDataServiceParameter> getParameters()
	{
		return parameters;
	}

	public List<XMLDictionarySpecifier> getDictionarySpecifiers()
	{
		return dictionarySpecifiers;
	}
}
