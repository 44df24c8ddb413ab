/*
 * Parses INI text with ini4j into the metadata map of an XMLMetaDocument. The File and file-name
 * overloads open a stream, delegate to the stream version, and close the stream afterwards.
 * Without a format, every key of every section is copied as "section.key". With a format, only its
 * listed section/key pairs are copied, into the fields it names, and a missing required pair makes
 * the conversion fail.
 */
package eu.fenvatia.ftp4elo.activeimport.ini;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocumentFormat;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocumentFormatProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import org.ini4j.Ini;
import org.ini4j.Profile;

public class INIConverter {
	public static XMLMetaDocument convertToXMLDocument(String fileName) throws IOException, FileNotFoundException {
		return convertToXMLDocument(new File(fileName));
	}
	
	public static XMLMetaDocument convertToXMLDocument(File file) throws IOException, FileNotFoundException {
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);

			return convertToXMLDocument(fis);
		} finally {
			// The stream is closed in finally, so it is released even when parsing throws.
			if (fis != null) {
				fis.close();
			}
		}
	}
	
	public static XMLMetaDocument convertToXMLDocument(InputStream is) throws IOException {
		return convertToXMLDocument(is, null);		
	}
	
	public static XMLMetaDocument convertToXMLDocument(InputStream is, XMLMetaDocumentFormat xmlFormat) throws IOException {
		Ini ini = new Ini();
		// Keys that appear before the first section header go into the section "Global", so in
		// unformatted output they come out as "Global.key".
		ini.getConfig().setUnnamedSection(true);
		// Enable global section - mainly for key/value pairs which are located in the INI header
		ini.getConfig().setGlobalSection(true);
		// Set global section name
		ini.getConfig().setGlobalSectionName("Global");
		// Load the ini file as UTF-8
		BufferedReader reader = new BufferedReader( new InputStreamReader(is, "utf-8") );
		XMLMetaDocument doc = new XMLMetaDocument();
		// Remove utf-8 BOM signature (EF BB BF)
		reader.mark(4);
		char bom = (char) reader.read();
		if ( '\uFEFF' != bom ) reader.reset();
		// load ini data
		ini.load(reader);

		if (xmlFormat != null) {
			ArrayList<String> missingKeysList = new ArrayList<String>();

			// Absent optional keys are skipped silently; only absent required keys are collected.
			for(XMLMetaDocumentFormatProperty prop : xmlFormat.getProperties()) {
				String val = ini.get(prop.getSection(), prop.getName());
				if(val!=null) {
					doc.metadata().put(prop.getField(), val);
				} else if (prop.isRequired()) {
					missingKeysList.add(prop.getSection()+" / "+prop.getName());
				}
			}
			// This throws only after every property has been checked, and the partly filled
			// document is discarded along with the exception.
			if (missingKeysList.size()>0) {
				throw new IOException("Error while converting INI file. Keys are missing");
			}
		} else {
			for(Map.Entry<String,Profile.Section> entry : ini.entrySet()) {
				// For example, key "Name" in section "Customer" becomes "Customer.Name", and a key
				// before any header becomes "Global.Name".
				String prefix = entry.getValue().getName()+".";
				for (Map.Entry<String, String> valEntry : entry.getValue().entrySet()) {
					String name = prefix + valEntry.getKey();
				
					doc.metadata().put(name, valEntry.getValue());
				}
			}
		}
		return doc;
	}
}
