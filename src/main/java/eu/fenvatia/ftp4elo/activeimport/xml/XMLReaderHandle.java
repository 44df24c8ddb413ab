package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.serialization.xml.XMLSerializer;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML meta file: a property's section and name form an XPath expression (section/name).
 */
public class XMLReaderHandle implements IMetaFileReaderHandle
{
	private final File file;
	private final Document document;

	private XMLReaderHandle(File file, Document document)
	{
		this.file = file;
		this.document = document;
	}

	/** Parses the file; throws when it is not XML. */
	public static IMetaFileReaderHandle fromFile(File file) throws Exception
	{
		DocumentBuilder db = XMLSerializer.newDocumentBuilder();
		// a file that is not XML is an expected case (callers fall back to the stream reader): throw, print nothing
		db.setErrorHandler(new DefaultHandler());
		return new XMLReaderHandle(file, db.parse(file));
	}

	@Override
	public File getFile()
	{
		return this.file;
	}

	@Override
	public String getValue(String section, String name) throws Exception
	{
		String path = section == null || section.isEmpty() ? name : section + "/" + name;
		Node node = (Node)XPathFactory.newInstance().newXPath().evaluate(path, this.document, XPathConstants.NODE);
		return node == null ? null : node.getTextContent();
	}

	/** Whether the XPath expression holds for this file (a non-empty node set, true, a non-empty text). */
	public boolean test(String xpath) throws Exception
	{
		return (Boolean)XPathFactory.newInstance().newXPath().evaluate("boolean(" + xpath + ")", this.document, XPathConstants.BOOLEAN);
	}
}
