/*
 * Drives PDFAnalyzerAction through ImportDirThreadImpl on PDFs made with PDFBox in a temporary
 * import directory, then checks the metadata files, PDFs and folders left behind. pdf writes the
 * pages, invoice supplies a fixed invoice layout, pattern can swap the shipped pattern file for a
 * one-doctype file, runAnalyzer builds and runs the import dir, and meta reads an exported file
 * from output. pattern must be called before runAnalyzer, because runAnalyzer reads patternFile
 * when it builds the XML.
 */
package eu.fenvatia.ftp4elo.activeimport.cold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirThreadImpl;
import eu.fenvatia.ftp4elo.activeimport.PDFAnalyzerAction;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An import dir with PDFAnalyzerAction and the shipped pattern file res/conf/invoice.pattern.xml, on PDFs
 * made here (pdftotext from poppler-utils must be installed).
 */
class PDFAnalyzerActionTest {

	@TempDir
	File dir;

	/**
	 * Resolved against the working directory; pattern replaces it for tests that need their own
	 * doc type.
	 */
	File patternFile = new File("res/conf/invoice.pattern.xml");

	/** Writes a PDF with one page per text; a text's lines start 60 points below the top, 15 points apart. */
	private File pdf(String name, String... pages) throws Exception
	{
		File file = new File(dir, name);
		PDDocument doc = new PDDocument();
		for (String text : pages)
		{
			PDPage page = new PDPage();
			doc.addPage(page);
			PDPageContentStream content = new PDPageContentStream(doc, page);
			content.setFont(PDType1Font.HELVETICA, 11);
			// A default page is 792 points tall, so the first line sits at y 732, 60 points below
			// the top. Each line opens its own text object, so moveTextPositionByAmount places it
			// from the page origin and not from the previous line.
			float y = 792 - 60;
			for (String line : text.split("\n"))
			{
				content.beginText();
				content.moveTextPositionByAmount(50, y);
				content.drawString(line);
				content.endText();
				y -= 15;
			}
			content.close();
		}
		doc.save(file.getPath());
		doc.close();
		return file;
	}

	/**
	 * With pdf's layout, line n lies 60 + 15n points below the top: ACME GmbH (n 5) at 135,
	 * Germany (n 8) at 180, and Total (n 11) at 225, just outside the address rectangle.
	 */
	private static String invoice(String number)
	{
		// the address block lies in the pattern file's rectangle "Address" (120..220 points from the top)
		return "INVOICE\nInvoice No. " + number + "\n\n\n\nACME GmbH\nHauptstr. 1\n12345 Berlin\nGermany\n\n\nTotal: 119.00";
	}

	private void runAnalyzer(String params) throws Exception
	{
		// Every run has exportmetadata switched on, and the extra params go into the same action
		// element after it.
		String xml = "<importDir alias=\"pdf\" path=\"" + dir.getPath() + "\" interval=\"0\"><actions><action class=\""
				+ PDFAnalyzerAction.class.getName() + "\"><param name=\"patternfile\">"
				+ patternFile.getAbsolutePath() + "</param>"
				+ "<param name=\"exportmetadata\">true</param>" + params + "</action></actions></importDir>";
		ImportDir importDir = ImportDir.fromElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
		ImportDirThreadImpl.runActions(importDir);
	}

	/** Uses a pattern file of one doc type "Test" (with the given attributes) whose page rectangle holds a trigger and the given items. */
	private void pattern(String docTypeAttributes, String items) throws Exception
	{
		patternFile = new File(dir, "test.pattern.xml");
		// The named groups are written as &lt; and &gt; because they sit in XML attributes. The
		// rectangle covers the whole 612 by 792 page, and the INVOICE trigger matches any page
		// made by invoice.
		Files.writeString(patternFile.toPath(), "<patternfile><doctypes><doctype name=\"Test\" " + docTypeAttributes + "><fields>"
				+ "<field type=\"RecognitionRectangle\" name=\"Page\" x=\"0\" y=\"0\" width=\"612\" height=\"792\"><items>"
				+ "<item type=\"RegexItem\" name=\"Trigger\" regex=\"(?&lt;Trigger&gt;INVOICE)\"/>" + items
				+ "</items></field></fields></doctype></doctypes></patternfile>");
	}

	private XMLMetaDocument meta(String name) throws Exception
	{
		File file = new File(dir, "output/" + name);
		try (FileInputStream in = new FileInputStream(file))
		{
			return XMLMetaDocument.fromXmlFile(file, in)[0];
		}
	}

	@Test
	void invoiceYieldsMetaFileAndIsArchived() throws Exception
	{
		File pdf = pdf("invoice.pdf", invoice("4711"));
		// Taken before the run because the PDF is moved away, and lastModified of a file that is
		// gone gives 0. The archive folder is named by the file's modification month.
		String month = new SimpleDateFormat("yyyy-MM").format(new Date(pdf.lastModified()));

		runAnalyzer("");

		XMLMetaDocument doc = meta("invoice.pdf.xml");
		assertEquals("Invoice", doc.getMetaKey("DocType.Name"));
		assertEquals("ERP", doc.getMetaKey("DocType.System"));
		assertEquals("4711", doc.getMetaKey("InvoiceNo"));
		assertEquals("119.00", doc.getMetaKey("Total"));
		assertEquals("ACME GmbH", doc.getMetaKey("Customer.Name1"));
		assertEquals("Hauptstr. 1", doc.getMetaKey("Customer.Street"));
		assertEquals("12345", doc.getMetaKey("Customer.Postalcode"));
		assertEquals("Berlin", doc.getMetaKey("Customer.City"));
		assertEquals("Germany", doc.getMetaKey("Customer.Country"));
		assertFalse(doc.hasMetaKey("Customer.Value"));
		assertEquals("invoice.pdf", doc.getDocFile()[0].getName());
		assertTrue(new File(dir, "output/invoice.pdf").isFile());
		assertFalse(pdf.exists());
		assertTrue(new File(dir, "archive/" + month + "/invoice.pdf").isFile());
	}

	@Test
	void pdfOfNoDocTypeGoesToErrorDir() throws Exception
	{
		File pdf = pdf("letter.pdf", "Dear Sir,\nthank you for your letter.");

		runAnalyzer("");

		assertFalse(pdf.exists());
		assertTrue(new File(dir, "error/letter.pdf").isFile());
		// list() returns null for a missing folder, so these lines also require that output and
		// archive exist, though empty.
		assertEquals(0, new File(dir, "output").list().length);
		assertEquals(0, new File(dir, "archive").list().length);
	}

	@Test
	void unclipPagesProcessesEachPage() throws Exception
	{
		// Two pages, so unclipping yields two_1 and two_2, one per page, numbered from 1.
		pdf("two.pdf", invoice("1"), invoice("2"));

		runAnalyzer("<param name=\"unclippages\">true</param>");

		assertEquals("1", meta("two_1.pdf.xml").getMetaKey("InvoiceNo"));
		assertEquals("2", meta("two_2.pdf.xml").getMetaKey("InvoiceNo"));
		assertTrue(new File(dir, "output/two_2.pdf").isFile());
		assertEquals(0, new File(dir, "temp").list().length);
	}

	@Test
	void clipPagesJoinsPagesOfOneInvoiceAsPdfA() throws Exception
	{
		pdf("three.pdf", invoice("1"), invoice("1"), invoice("2"));

		runAnalyzer("<param name=\"unclippages\">true</param><param name=\"clippages\">true</param><param name=\"usepdfabmode\">true</param>");

		assertEquals("1", meta("three_1.pdf.xml").getMetaKey("InvoiceNo"));
		// Pages 1 and 2 share invoice number 1 and are joined under the first page's number. Page
		// 3 keeps its own number, three_3, so output holds these two PDFs and their two .xml
		// files.
		assertEquals("2", meta("three_3.pdf.xml").getMetaKey("InvoiceNo"));
		PDDocument joined = PDDocument.load(new File(dir, "output/three_1.pdf"));
		assertEquals(2, joined.getNumberOfPages());
		// PDF/A mode shows in the XMP metadata, which carries a pdfaid:part entry.
		assertTrue(new String(joined.getDocumentCatalog().getMetadata().getByteArray(), StandardCharsets.UTF_8).contains("pdfaid:part"));
		joined.close();
		assertEquals(4, new File(dir, "output").list().length);
	}

	@Test
	void addressOfStreetAndPostalLineHasNoNames()
	{
		// With only two lines, the first becomes the street and the second the postal code and
		// city, leaving both name lines empty.
		AddressInformation address = new AddressInformation("Hauptstr. 1\n12345 Berlin");
		assertEquals("", address.getName1());
		assertEquals("", address.getName2());
		assertEquals("Hauptstr. 1", address.getStreet());
		assertEquals("Berlin", address.getCity());
	}

	@Test
	void fieldNamesAreTheNamedGroupsAndTheAddressKeys()
	{
		RegexItem number = new RegexItem();
		// The lookbehind keeps "No. " out of the match, and the field name comes from the named
		// group.
		number.setRegex("(?<=No\\. )(?<InvoiceNo>\\d+)");
		AddressInformationItem customer = new AddressInformationItem();
		customer.setName("Customer");
		DocType docType = new DocType();
		docType.getFields().add(number);
		docType.getFields().add(customer);

		List<String> names = List.of(docType.getFieldNames());
		assertEquals("InvoiceNo", names.get(0));
		// One name comes from the regex item and six from the address item named Customer.
		assertEquals(7, names.size());
		assertFalse(names.contains("Customer.Value"));
	}

	@Test
	void optionalGroupOutsideTheMatchSetsNoKey() throws Exception
	{
		// The Suffix group is optional and matches nothing after 4711, so it produces no key at
		// all.
		pattern("", "<item type=\"RegexItem\" regex=\"Invoice No\\.\\s*(?&lt;InvoiceNo&gt;\\d+)(?&lt;Suffix&gt;-\\d+)?\"/>");
		pdf("invoice.pdf", invoice("4711"));

		runAnalyzer("");

		XMLMetaDocument doc = meta("invoice.pdf.xml");
		assertEquals("4711", doc.getMetaKey("InvoiceNo"));
		assertFalse(doc.hasMetaKey("Suffix"));
	}

	@Test
	void truncationWithFilterCharsLeavesTheTextAfterTheMatch() throws Exception
	{
		// With the dot filtered out, the text reads Invoice No 4711, which the first item matches.
		// truncateText passes the text after the match to the next item, whose ^\s* skips the
		// blank lines and captures ACME.
		pattern("", "<item type=\"RegexItem\" regex=\"Invoice No\\s*\\d+\" filterChars=\".\" truncateText=\"true\"/>"
				+ "<item type=\"RegexItem\" regex=\"^\\s*(?&lt;Next&gt;\\S+)\"/>");
		pdf("invoice.pdf", invoice("4711"));

		runAnalyzer("");

		assertEquals("ACME", meta("invoice.pdf.xml").getMetaKey("Next"));
	}

	@Test
	void clipPagesKeepsAPageWithoutPrimaryKeyApart() throws Exception
	{
		pattern("primaryKey=\"Ref\"", "<item type=\"RegexItem\" regex=\"Ref (?&lt;Ref&gt;\\d+)\"/>");
		// Page 2 has the trigger but no Ref, so it cannot join page 1 and stays a separate
		// two_2.pdf.
		pdf("two.pdf", "INVOICE\nRef 1", "INVOICE");

		runAnalyzer("<param name=\"unclippages\">true</param><param name=\"clippages\">true</param>");

		assertEquals("1", meta("two_1.pdf.xml").getMetaKey("Ref"));
		assertTrue(new File(dir, "output/two_2.pdf").isFile());
	}
}
