package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.parsers.ExpressionUtils;
import eu.fenvatia.serialization.xml.XMLSerializer;

import static eu.fenvatia.serialization.xml.XMLSerializer.children;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One document described by a meta file: its metadata keys, tables, CSV values, the files that belong to it
 * (document, signature, preview, attachment and linked files) and its repository settings.
 * <p>
 * A meta file holds one or more documents:
 * <pre>
 * &lt;metadocuments&gt;
 *   &lt;metadocument mask="Invoice" guid="" shortname="" xdate="20240131000000" idate="" altfilename="" exportpath="" direct="false"&gt;
 *     &lt;memo&gt;..&lt;/memo&gt; &lt;fulltext&gt;..&lt;/fulltext&gt;
 *     &lt;docfile&gt;invoice.pdf&lt;/docfile&gt; (also sigfile, previewfile, attfile, linkedfile, arcpath)
 *     &lt;key name="InvoiceNo" lowpriority="false"&gt;4711&lt;/key&gt;
 *     &lt;table name="Items"&gt;&lt;column name="Name"/&gt;&lt;row&gt;&lt;field name="Name"&gt;Pen&lt;/field&gt;&lt;/row&gt;&lt;/table&gt;
 *     &lt;csv name="Customer"&gt;ACME&lt;/csv&gt;
 *   &lt;/metadocument&gt;
 * &lt;/metadocuments&gt;
 * </pre>
 * File names are read relative to the meta file's folder and written as names only.
 */
public class XMLMetaDocument
{
	private File file;
	private final Map<String, Object> metadata = new LinkedHashMap<String, Object>();
	private final Set<String> lowPriorityKeys = new HashSet<String>();
	private final Map<String, XMLMetaTable> tables = new LinkedHashMap<String, XMLMetaTable>();
	private final Map<String, Object> csvdata = new LinkedHashMap<String, Object>();
	private File[] docFile;
	private File[] sigFile;
	private File[] previewFile;
	private File[] attFile;
	private List<File> linkedFiles = new ArrayList<File>();
	private final List<String> arcPaths = new ArrayList<String>();
	private String shortName;
	private String memoText;
	private String altFileName;
	private String guid;
	private String externalDate;
	private String insertDate;
	private String maskId;
	private String exportPath;
	private String fullText;
	private boolean direct;

	public XMLMetaDocument()
	{
	}

	/**
	 * Reads every document of a meta file. The stream holds the XML (it may differ from the file, e.g. after
	 * an XSL transformation); relative file names are resolved against the folder of metaFile.
	 */
	public static XMLMetaDocument[] fromXmlFile(File metaFile, InputStream xml) throws Exception
	{
		Element root = XMLSerializer.newDocumentBuilder().parse(xml).getDocumentElement();
		if (!"metadocuments".equals(root.getNodeName()))
			throw new IOException("Not a meta document file (root element " + root.getNodeName() + "): " + metaFile);
		File dir = metaFile != null ? metaFile.getAbsoluteFile().getParentFile() : null;
		List<XMLMetaDocument> ret = new ArrayList<XMLMetaDocument>();
		for (Element e : children(root, "metadocument"))
		{
			XMLMetaDocument doc = new XMLMetaDocument();
			doc.file = metaFile;
			doc.guid = attr(e, "guid");
			doc.maskId = attr(e, "mask");
			doc.shortName = attr(e, "shortname");
			doc.externalDate = attr(e, "xdate");
			doc.insertDate = attr(e, "idate");
			doc.altFileName = attr(e, "altfilename");
			doc.exportPath = attr(e, "exportpath");
			doc.direct = Boolean.parseBoolean(e.getAttribute("direct"));
			doc.memoText = text(e, "memo");
			doc.fullText = text(e, "fulltext");
			doc.docFile = files(e, "docfile", dir);
			doc.sigFile = files(e, "sigfile", dir);
			doc.previewFile = files(e, "previewfile", dir);
			doc.attFile = files(e, "attfile", dir);
			File[] linked = files(e, "linkedfile", dir);
			if (linked != null)
				doc.linkedFiles.addAll(List.of(linked));
			for (Element p : children(e, "arcpath"))
				doc.arcPaths.add(p.getTextContent());
			for (Element k : children(e, "key"))
			{
				doc.metadata.put(k.getAttribute("name"), k.getTextContent());
				if (Boolean.parseBoolean(k.getAttribute("lowpriority")))
					doc.lowPriorityKeys.add(k.getAttribute("name"));
			}
			for (Element t : children(e, "table"))
			{
				XMLMetaTable table = new XMLMetaTable();
				table.setName(t.getAttribute("name"));
				for (Element c : children(t, "column"))
					table.fieldNames().add(c.getAttribute("name"));
				for (Element r : children(t, "row"))
				{
					XMLMetaTableRow row = new XMLMetaTableRow();
					for (Element f : children(r, "field"))
					{
						if (!table.fieldNames().contains(f.getAttribute("name")))
							table.fieldNames().add(f.getAttribute("name"));
						row.setValue(f.getAttribute("name"), f.getTextContent());
					}
					table.rows().add(row);
				}
				doc.tables.put(table.getName(), table);
			}
			for (Element c : children(e, "csv"))
				doc.csvdata.put(c.getAttribute("name"), c.getTextContent());
			ret.add(doc);
		}
		return ret.toArray(new XMLMetaDocument[0]);
	}

	/**
	 * Writes this document as a meta file with one document. Files are written by name only, so the meta file
	 * and its documents can move together.
	 */
	public void saveTo(File target) throws IOException
	{
		try
		{
			Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element e = (Element)xml.appendChild(xml.createElement("metadocuments")).appendChild(xml.createElement("metadocument"));
			setAttr(e, "guid", this.guid);
			setAttr(e, "mask", this.maskId);
			setAttr(e, "shortname", this.shortName);
			setAttr(e, "xdate", this.externalDate);
			setAttr(e, "idate", this.insertDate);
			setAttr(e, "altfilename", this.altFileName);
			setAttr(e, "exportpath", this.exportPath);
			if (this.direct)
				e.setAttribute("direct", "true");
			if (this.memoText != null)
				addText(e, "memo", this.memoText);
			if (this.fullText != null)
				addText(e, "fulltext", this.fullText);
			addFiles(e, "docfile", this.docFile);
			addFiles(e, "sigfile", this.sigFile);
			addFiles(e, "previewfile", this.previewFile);
			addFiles(e, "attfile", this.attFile);
			if (this.linkedFiles != null)
				addFiles(e, "linkedfile", this.linkedFiles.toArray(new File[0]));
			for (String p : this.arcPaths)
				addText(e, "arcpath", p);
			for (Map.Entry<String, Object> entry : this.metadata.entrySet())
			{
				Element k = addText(e, "key", getKeyObjectAsString(entry.getValue()));
				k.setAttribute("name", entry.getKey());
				if (this.lowPriorityKeys.contains(entry.getKey()))
					k.setAttribute("lowpriority", "true");
			}
			for (Map.Entry<String, XMLMetaTable> entry : this.tables.entrySet())
			{
				Element t = addText(e, "table", null);
				t.setAttribute("name", entry.getKey());
				for (String column : entry.getValue().fieldNames())
					addText(t, "column", null).setAttribute("name", column);
				for (XMLMetaTableRow row : entry.getValue().rows())
				{
					Element r = addText(t, "row", null);
					for (Map.Entry<String, Object> cell : row.keys().entrySet())
						addText(r, "field", ExpressionUtils.convertToString(cell.getValue())).setAttribute("name", cell.getKey());
				}
			}
			for (Map.Entry<String, Object> entry : this.csvdata.entrySet())
				addText(e, "csv", ExpressionUtils.convertToString(entry.getValue())).setAttribute("name", entry.getKey());
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tf.transform(new DOMSource(xml), new StreamResult(target));
		}
		catch (Exception ex)
		{
			throw new IOException("Cannot write meta document " + target + ": " + ex.getMessage(), ex);
		}
	}

	public File getFile()
	{
		return this.file;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	/** The metadata keys in file order, name to value. */
	public Map<String, Object> metadata()
	{
		return this.metadata;
	}

	/** The value of a metadata key, the name compared without regard to case; null if absent. */
	public String getMetaKey(String name)
	{
		String key = findKey(name);
		return key == null ? null : getKeyObjectAsString(this.metadata.get(key));
	}

	/** Sets a metadata key; an existing key of the same name (without regard to case) keeps its place. */
	public void setMetaKey(String name, String value)
	{
		String key = findKey(name);
		this.metadata.put(key == null ? name : key, value);
	}

	public boolean hasMetaKey(String name)
	{
		return findKey(name) != null;
	}

	/** The metadata keys as name to key (value and low-priority flag). */
	public Map<String, XMLMetaKey> getMetaKeys()
	{
		Map<String, XMLMetaKey> ret = new LinkedHashMap<String, XMLMetaKey>();
		for (Map.Entry<String, Object> entry : this.metadata.entrySet())
			ret.put(entry.getKey(), new XMLMetaKey(entry.getKey(), getKeyObjectAsString(entry.getValue()), this.lowPriorityKeys.contains(entry.getKey())));
		return ret;
	}

	public String getKeyObjectAsString(Object value)
	{
		return value == null ? "" : ExpressionUtils.convertToString(value);
	}

	public Map<String, XMLMetaTable> tables()
	{
		return this.tables;
	}

	public Map<String, Object> getCsvdata()
	{
		return this.csvdata;
	}

	public File[] getDocFile()
	{
		return this.docFile;
	}

	public void setDocFile(File[] docFile)
	{
		this.docFile = docFile;
	}

	public File[] getSigFile()
	{
		return this.sigFile;
	}

	public void setSigFile(File[] sigFile)
	{
		this.sigFile = sigFile;
	}

	public File[] getPreviewFile()
	{
		return this.previewFile;
	}

	public void setPreviewFile(File[] previewFile)
	{
		this.previewFile = previewFile;
	}

	public File[] getAttFile()
	{
		return this.attFile;
	}

	public void setAttFile(File[] attFile)
	{
		this.attFile = attFile;
	}

	public List<File> getLinkedFiles()
	{
		return this.linkedFiles;
	}

	public void setLinkedFiles(ArrayList<File> linkedFiles)
	{
		this.linkedFiles = linkedFiles;
	}

	/** Repository paths the document is filed under (delimiter as written). */
	public List<String> arcPaths()
	{
		return this.arcPaths;
	}

	public String getShortName()
	{
		return this.shortName;
	}

	public String getMemoText()
	{
		return this.memoText;
	}

	public String getAltFileName()
	{
		return this.altFileName;
	}

	public void setAltFileName(String altFileName)
	{
		this.altFileName = altFileName;
	}

	public String getGuid()
	{
		return this.guid;
	}

	/** The document date, ISO yyyyMMddHHmmss. */
	public String getExternalDate()
	{
		return this.externalDate;
	}

	/** The filing date, ISO yyyyMMddHHmmss. */
	public String getInsertDate()
	{
		return this.insertDate;
	}

	/** The mask: name, id or GUID. */
	public String getMaskId()
	{
		return this.maskId;
	}

	public String getExportPath()
	{
		return this.exportPath;
	}

	public String getFullText()
	{
		return this.fullText;
	}

	public boolean isDirect()
	{
		return this.direct;
	}

	public void setDirect(boolean direct)
	{
		this.direct = direct;
	}

	/** The MD5 (hex) of the metadata names and values in order; "" when there is no metadata. */
	public String calcMD5()
	{
		if (this.metadata.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : this.metadata.entrySet())
			sb.append(entry.getKey()).append('=').append(getKeyObjectAsString(entry.getValue())).append('\n');
		return DigestUtils.md5Hex(sb.toString());
	}

	private String findKey(String name)
	{
		if (this.metadata.containsKey(name))
			return name;
		for (String key : this.metadata.keySet())
			if (key.equalsIgnoreCase(name))
				return key;
		return null;
	}

	private static String attr(Element e, String name)
	{
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static String text(Element e, String name)
	{
		List<Element> list = children(e, name);
		return list.isEmpty() ? null : list.get(0).getTextContent();
	}

	private static File[] files(Element e, String name, File dir)
	{
		List<Element> list = children(e, name);
		list.removeIf(f -> f.getTextContent().trim().isEmpty());
		if (list.isEmpty())
			return null;
		File[] ret = new File[list.size()];
		for (int i = 0; i < ret.length; i++)
		{
			File f = new File(list.get(i).getTextContent().trim());
			ret[i] = f.isAbsolute() || dir == null ? f : new File(dir, f.getPath());
		}
		return ret;
	}

	private static void setAttr(Element e, String name, String value)
	{
		if (value != null && !value.isEmpty())
			e.setAttribute(name, value);
	}

	private static Element addText(Element parent, String name, String value)
	{
		Element e = (Element)parent.appendChild(parent.getOwnerDocument().createElement(name));
		if (value != null)
			e.setTextContent(value);
		return e;
	}

	private static void addFiles(Element parent, String name, File[] files)
	{
		if (files == null)
			return;
		for (File f : files)
			if (f != null)
				addText(parent, name, f.getName());
	}
}
