package eu.fenvatia.ftp4elo.activeimport.xml;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runs an XSL stylesheet over an XML source (JAXP) and returns the output in memory.
 */
public class XMLTransform
{
	public static ByteArrayOutputStream transform(File xsl, File xml) throws Exception
	{
		return transform(xsl, new StreamSource(xml));
	}

	public static ByteArrayOutputStream transform(File xsl, Source xml) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer(new StreamSource(xsl)).transform(xml, new StreamResult(bos));
		return bos;
	}
}
