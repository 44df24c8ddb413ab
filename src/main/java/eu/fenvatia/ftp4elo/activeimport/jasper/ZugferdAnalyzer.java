/*
 * Detects whether invoice bytes are ZUGFeRD XML, either raw or embedded in a PDF. On success it
 * fills an InvoiceFormat with the version, profile, title, renderer and PDF flag. The XPath
 * expressions are compiled once at class load and shared by all calls. Each candidate XML is
 * parsed in turn, and the first one that yields a known profile and a document number supplies the
 * result.
 */
package eu.fenvatia.ftp4elo.activeimport.jasper;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

public class ZugferdAnalyzer extends FormatAnalyzerBase {
	private static XPathExpression ZUGFERD_TYPE_XPATH;
	private static XPathExpression ZUGFERD2_TYPE_XPATH;
	private static XPathExpression ZUGFERD_DOCUMENT_NUMBER_XPATH;

	static {
		XPath xpath = getXPath();

		try {
			ZUGFERD_TYPE_XPATH = xpath
					.compile("/*:CrossIndustryDocument/*:SpecifiedExchangedDocumentContext/*:GuidelineSpecifiedDocumentContextParameter/*:ID");
			ZUGFERD2_TYPE_XPATH = xpath
					.compile("/*:CrossIndustryInvoice/*:ExchangedDocumentContext/*:GuidelineSpecifiedDocumentContextParameter/*:ID");
			// The union matches the number in both the 1.0 layout (CrossIndustryDocument) and the
			// 2.0 layout (CrossIndustryInvoice), so one expression serves both versions.
			ZUGFERD_DOCUMENT_NUMBER_XPATH = xpath.compile("/*:CrossIndustryDocument/*:HeaderExchangedDocument/*:ID | /*:CrossIndustryInvoice/*:ExchangedDocument/*:ID");

		} catch (XPathExpressionException e) {
			// Throwing here makes the class fail to initialise, so no analysis can run without all
			// three expressions.
			throw new RuntimeException("Unable to compile XPath expression for determining the type of ZUGFeRD or number of ZUGFeRD document");
		}

	}

	@Override
	public InvoiceFormat getInvoiceFormat(byte[] xml) throws Exception {
		InvoiceFormat zMetadata = new InvoiceFormat();		
		Map<String, byte[]> mapInvoiceData = new HashMap<String, byte[]>();
		boolean isPDF = false;
		// The "%PD" start of a PDF header marks PDF input; input shorter than three bytes throws
		// ArrayIndexOutOfBoundsException here.
		if (xml[0] == '%' && xml[1] == 'P' && xml[2] == 'D') {
			mapInvoiceData = ZugferdXMLExtractor.extractXmlDataFromPDF(xml);
			isPDF = true;
		} else {
			// Raw XML is wrapped in a one-entry map so that the same loop handles both kinds of
			// input.
			mapInvoiceData.put("zugferd.xml", xml);
		}

		for(Map.Entry<String, byte[]> entry : mapInvoiceData.entrySet()) {
			try {
				Document doc = DBF.newDocumentBuilder().parse(new ByteArrayInputStream(entry.getValue()));

				String zugferdType = (String) ZUGFERD_TYPE_XPATH.evaluate(doc, XPathConstants.STRING);
	
				// A STRING evaluation yields an empty string when the node is absent, so the 1.0
				// path is tried first and the 2.0 path only when it is empty.
				if (zugferdType == null || zugferdType.length() == 0) {
					// check for ZUGFeRD 2.0
					zugferdType = (String) ZUGFERD2_TYPE_XPATH.evaluate(doc, XPathConstants.STRING);
					if (zugferdType == null || zugferdType.length() == 0) {
						throw new ZugferdException("Not a valid ZugFerd format");
					}
					zMetadata.setVersion("2.0");
					zMetadata.setFormatType(InvoiceFormatType.ZUGFeRD2);
				} else {
					zMetadata.setVersion("1.0");				
					zMetadata.setFormatType(InvoiceFormatType.ZUGFeRD);				
				}
	
				// The profile comes from a substring test on the guideline ID, checked in the
				// order basic, comfort, extended. An ID containing none of them throws a plain
				// Exception, which the catch swallows, so the next entry is tried.
				if (zugferdType.contains("basic")) {
					zMetadata.setProfile("BASIC");
				} else if (zugferdType.contains("comfort")) {
					zMetadata.setProfile("COMFORT");
				} else if (zugferdType.contains("extended")) {
					zMetadata.setProfile("EXTENDED");
				} else {
					throw (new Exception("XML contains no valid ZUGFeRD profile"));
				}
	
				String documentNumber = (String) ZUGFERD_DOCUMENT_NUMBER_XPATH.evaluate(doc, XPathConstants.STRING);
				if (documentNumber == null || documentNumber.length() == 0) {
					throw (new ZugferdException("XML contains no valid invoice number"));
				}
				
				zMetadata.setTitle("Invoice: " + documentNumber);
				zMetadata.setRenderer(new ZugferdRenderer());
				zMetadata.setPdf(isPDF);
				if (isPDF) {
					// Only PDF input stores the XML bytes that matched.
					zMetadata.setXmlData(entry.getValue());
				}
				// Stops at the first entry that passes every check.
				break;
				
			} catch (Exception ex) {
				// Only ZugferdException propagates. Parse errors and other exceptions are
				// swallowed, so if no entry succeeds the returned InvoiceFormat has none of the
				// fields this method sets.
				if (ex instanceof ZugferdException) {
					throw ex;
				}
			}
		}

		return zMetadata;
	}
}
