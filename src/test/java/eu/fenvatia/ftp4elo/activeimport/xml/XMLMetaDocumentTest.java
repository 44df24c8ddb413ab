package eu.fenvatia.ftp4elo.activeimport.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvatia.ftp4elo.activeimport.xml.convert.MetaFormatToXmlConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLMetaDocumentTest {

	@TempDir
	File dir;

	private static XMLMetaDocument[] read(File f) throws Exception
	{
		try (InputStream in = new FileInputStream(f))
		{
			return XMLMetaDocument.fromXmlFile(f, in);
		}
	}

	private File write(String name, String text) throws Exception
	{
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
		return f;
	}

	@Test
	void readsTwoDocumentsAndWritesNamesOnly() throws Exception
	{
		File meta = write("in.xml", "<metadocuments>"
				+ "<metadocument mask=\"Invoice\" xdate=\"20240131000000\" shortname=\"Invoice 4711\">"
				+ "<docfile>sub/a.pdf</docfile><linkedfile>b.txt</linkedfile><arcpath>¶Invoices¶2024</arcpath>"
				+ "<key name=\"InvoiceNo\">4711</key><key name=\"Vendor\" lowpriority=\"true\">ACME</key>"
				+ "<table name=\"Items\"><column name=\"Name\"/><column name=\"Price\"/>"
				+ "<row><field name=\"Name\">Pen</field><field name=\"Price\">1.50</field></row>"
				+ "<row><field name=\"Name\">Ink</field></row></table></metadocument>"
				+ "<metadocument><docfile>c.pdf</docfile><key name=\"InvoiceNo\">4712</key></metadocument></metadocuments>");

		XMLMetaDocument[] docs = read(meta);

		assertEquals(2, docs.length);
		XMLMetaDocument doc = docs[0];
		assertEquals(meta, doc.getFile());
		assertEquals(new File(dir, "sub/a.pdf"), doc.getDocFile()[0]);
		assertEquals(List.of(new File(dir, "b.txt")), doc.getLinkedFiles());
		assertEquals("4711", doc.getMetaKey("invoiceno"));
		assertTrue(doc.getMetaKeys().get("Vendor").isLowPriority());
		assertFalse(doc.getMetaKeys().get("InvoiceNo").isLowPriority());
		assertEquals("Invoice", doc.getMaskId());
		assertEquals("20240131000000", doc.getExternalDate());
		assertEquals(List.of("Name", "Price"), doc.tables().get("Items").fieldNames());
		assertEquals("1.50", doc.tables().get("Items").rows().get(0).getValue("Price"));
		assertEquals(null, doc.getSigFile());
		assertEquals("4712", docs[1].getMetaKey("InvoiceNo"));

		File moved = new File(dir, "moved");
		moved.mkdir();
		File out = new File(moved, "out.xml");
		doc.saveTo(out);
		String text = Files.readString(out.toPath());
		assertTrue(text.contains("<docfile>a.pdf</docfile>"), text);
		assertFalse(text.contains(dir.getPath()), text);

		XMLMetaDocument again = read(out)[0];
		assertEquals(new File(moved, "a.pdf"), again.getDocFile()[0]);
		assertEquals(doc.getMetaKeys().keySet(), again.getMetaKeys().keySet());
		assertTrue(again.getMetaKeys().get("Vendor").isLowPriority());
		assertEquals(doc.calcMD5(), again.calcMD5());
		assertEquals("Invoice 4711", again.getShortName());
		assertEquals(doc.arcPaths(), again.arcPaths());
		assertEquals(List.of("Name", "Price"), again.tables().get("Items").fieldNames());
		assertEquals("Ink", again.tables().get("Items").rows().get(1).getValue("Name"));
		assertEquals(null, again.tables().get("Items").rows().get(1).getValue("Price"));
	}

	private int convert(String... args) throws Exception
	{
		String[] cmd = new String[args.length + 4];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = MetaFormatToXmlConverter.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor();
	}

	@Test
	void converterWritesMetaFileOfShippedFormat() throws Exception
	{
		write("invoice.txt", "[Invoice]\nNumber=4711\nCustomer=ACME\n");
		String conf = new File("res/conf").getAbsolutePath();

		assertEquals(MetaFormatToXmlConverter.EXIT_CODE_OK, convert("/i", "invoice.txt", "/o", "invoice.xml", "/conf", conf));

		XMLMetaDocument doc = read(new File(dir, "invoice.xml"))[0];
		assertEquals("4711", doc.getMetaKey("InvoiceNo"));
		assertEquals("ACME", doc.getMetaKey("Customer"));
		assertFalse(doc.hasMetaKey("InvoiceDate"));
	}

	@Test
	void converterRefusesFileOfNoKnownFormat() throws Exception
	{
		write("other.txt", "[Order]\nNumber=1\n");

		// the operating system keeps the exit code's low 8 bits
		assertEquals(MetaFormatToXmlConverter.EXIT_CODE_MISSING_TARGET_FORMAT & 0xff,
				convert("/i", "other.txt", "/o", "other.xml", "/conf", new File("res/conf").getAbsolutePath()));
		assertFalse(new File(dir, "other.xml").exists());
	}

	@Test
	void xmlFormatAppliesItsXpathCheck() throws Exception
	{
		XMLMetaDocumentFormat fmt = XMLMetaDocumentFormat.fromFile(write("fmt.xml", "<metaformat id=\"order\" xpathcheck=\"/order[@version='2']\">"
				+ "<property section=\"/order/head\" name=\"@no\" field=\"OrderNo\" required=\"true\"/></metaformat>"));
		IMetaFileReaderHandle v2 = XMLReaderHandle.fromFile(write("v2.xml", "<order version=\"2\"><head no=\"77\"/></order>"));
		IMetaFileReaderHandle v1 = XMLReaderHandle.fromFile(write("v1.xml", "<order version=\"1\"><head no=\"77\"/></order>"));

		assertTrue(fmt.testFormat(v2));
		assertFalse(fmt.testFormat(v1));
		XMLMetaDocument doc = fmt.convert(v2)[0];
		assertEquals("77", doc.getMetaKey("OrderNo"));
		assertEquals("v2.xml", doc.getFile().getName());
	}
}
