package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.serialization.xml.XMLSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A meta document format: how a meta file of another kind (an XML file of other element names, or a text file of
 * "[section]" and "name=value" lines) becomes a meta document.
 * <pre>
 * &lt;metaformat id="invoice" xpathcheck="/invoice"&gt;
 *   &lt;property section="Invoice" name="Number" field="InvoiceNo" required="true"/&gt;
 * &lt;/metaformat&gt;
 * </pre>
 * Each property's value becomes the meta key named by field. A file is of this format when the optional XPath check
 * holds (XML files only) and every required property has a value.
 */
public class XMLMetaDocumentFormat
{
	private String id;
	private String xpathCheck;
	private final List<XMLMetaDocumentFormatProperty> properties = new ArrayList<XMLMetaDocumentFormatProperty>();

	public static XMLMetaDocumentFormat fromFile(File file) throws Exception
	{
		Element root = XMLSerializer.newDocumentBuilder().parse(file).getDocumentElement();
		XMLMetaDocumentFormat ret = new XMLMetaDocumentFormat();
		ret.id = root.hasAttribute("id") ? root.getAttribute("id") : file.getName().replaceFirst("\\.[^.]*$", "");
		ret.xpathCheck = root.getAttribute("xpathcheck");
		for (Element p : XMLSerializer.children(root, "property"))
			ret.properties.add(new XMLMetaDocumentFormatProperty(p.getAttribute("section"), p.getAttribute("name"),
					p.hasAttribute("field") ? p.getAttribute("field") : p.getAttribute("name"), Boolean.parseBoolean(p.getAttribute("required"))));
		return ret;
	}

	public String getId()
	{
		return this.id;
	}

	public boolean hasXpathCheck()
	{
		return this.xpathCheck != null && !this.xpathCheck.isEmpty();
	}

	public String getXpathCheck()
	{
		return this.xpathCheck;
	}

	public Iterable<XMLMetaDocumentFormatProperty> getProperties()
	{
		return this.properties;
	}

	/** Whether the file is of this format: the XPath check holds (XML only) and every required value is there. */
	public boolean testFormat(IMetaFileReaderHandle handle) throws Exception
	{
		if (hasXpathCheck() && !(handle instanceof XMLReaderHandle && ((XMLReaderHandle)handle).test(this.xpathCheck)))
			return false;
		for (XMLMetaDocumentFormatProperty prop : this.properties)
			if (prop.isRequired() && handle.getValue(prop.getSection(), prop.getName()) == null)
				return false;
		return true;
	}

	/** The meta document the file describes; throws when a required value is missing. */
	public XMLMetaDocument[] convert(IMetaFileReaderHandle handle) throws Exception
	{
		XMLMetaDocument doc = new XMLMetaDocument();
		doc.setFile(handle.getFile());
		List<String> missing = new ArrayList<String>();
		for (XMLMetaDocumentFormatProperty prop : this.properties)
		{
			String val = handle.getValue(prop.getSection(), prop.getName());
			if (val != null)
				doc.metadata().put(prop.getField(), val);
			else if (prop.isRequired())
				missing.add(prop.getSection() + " / " + prop.getName());
		}
		if (!missing.isEmpty())
			throw new Exception("File " + handle.getFile().getName() + " is not of format " + this.id + ", values missing: " + missing);
		return new XMLMetaDocument[] {doc};
	}

	/** Converts the file and writes the meta document to out. */
	public void convert(IMetaFileReaderHandle handle, File out) throws Exception
	{
		convert(handle)[0].saveTo(out);
	}
}
