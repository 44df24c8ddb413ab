/*
 * Processes each .eml file in an import directory: it can read all mail headers into an XML
 * metadata document, save the attachments next to it, and gather everything in a directory per
 * mail. With createdirectories set, output first goes to a "<name>.tmp" directory. That directory
 * is renamed to its final name only after the mail and attachments are inside, and the optional
 * signal file is created after the metadata XML is saved. A failure on one mail renames only that
 * mail with an ".err" suffix, and the loop continues with the next file.
 */
package eu.fenvatia.ftp4elo.activeimport.eml;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMLImportAction extends ActionBase {

	protected Logger logger = LoggerFactory.getLogger(EMLImportAction.class);
	public void destroy() {
	    
	}
	/**
	 * Liest alle Header der übergebenen EML-Datei als Metadaten in ein neues XMLMetaDocument ein.
	 * 
	 * @param emlFile Quell-E-Mail.
	 * @return Das Metadokument mit den Headern der E-Mail.
	 * @throws IOException
	 * @throws MessagingException
	 */
	private XMLMetaDocument getXmlMetaDocument(final File emlFile) throws IOException, MessagingException {
		final XMLMetaDocument ret = new XMLMetaDocument();
		final Properties props = System.getProperties();
		// The session is only used for parsing, so system properties and no authenticator are
		// enough; the stream can be closed right after construction because the MimeMessage
		// constructor reads the message from it.
		final Session session = Session.getInstance(props, null);
		final MimeMessage mimeMessage;
		try (FileInputStream fis = new FileInputStream(emlFile)) {
			mimeMessage = new MimeMessage(session, fis);
		}
		
		// Each header is stored under its raw name as it appears in the mail, with its raw value.
		for(Enumeration<?> allHeaders = mimeMessage.getAllHeaders(); allHeaders.hasMoreElements();) {
			final Header header= (Header) allHeaders.nextElement();
			ret.metadata().put(header.getName(), header.getValue());
		}
		return ret;
	}

	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		boolean ret=false;
		String extensions=null;
		// Options come from the action configuration; metadata writing defaults to on, the other
		// options to off.
		final boolean extractAttachments = super.getBool(action, "extractattachments", false);
		final boolean writeMetaFile = super.getBool(action, "writemetafile", true);
		final boolean createDirectories = super.getBool(action, "createdirectories", false);
		final boolean writeXmlSignalFiles = super.getBool(action, "writesignalfiles", false);
		
		// Default Extension ist *.eml
		if (extensions == null || extensions.length() == 0) {
			extensions = "*.eml";
		}
		// Files aus Importdir holen.
		final File dir = new File(importDir.getPath());
		final File[] fileArray = dir.listFiles(new ExtensionFilter(extensions, true));
		for(File file: fileArray) {
			
			try {
				XMLMetaDocument metaDoc = null;
				if (writeMetaFile) {
					metaDoc = getXmlMetaDocument(file);
				}
				// Without directory creation, the XML and attachments are written beside the mail
				// itself.
				File outputDir = file.getParentFile();
				File moveToDir = null;
				if (createDirectories) {
					
					// For "mail.eml", fn becomes "mail", so the work directory is "mail.tmp" and
					// the final one "mail"; a name without a dot is used whole.
					String fn = file.getName();
					if (fn.contains(".")) {
						fn=fn.substring(0,fn.lastIndexOf("."));
					}
					moveToDir=new File(file.getParent(), fn);
					outputDir = new File(file.getParent(), fn + ".tmp");
					outputDir.mkdir();
				}
				
				// The metadata file is the full mail name plus ".xml", e.g. "mail.eml.xml".
				File xmlFile = new File(outputDir, file.getName() + ".xml");
				if (extractAttachments) {
					EMLReader emlReader = new EMLReader(file);
					int attIndex=0;
					for(EMLAttachment att: emlReader.attachments()) {
						// Attachments are numbered in order, e.g. "mail.eml_0" and "mail.eml_1",
						// and each saved file is added to the metadata document's linked files.
						String attName = file.getName() + "_" + attIndex;
						File attFile=att.saveTo(outputDir, attName);
						
						if (metaDoc != null) {
							metaDoc.getLinkedFiles().add(attFile);
						}
						attIndex++;
					}
					
				}
				
				// The mail is moved into the work directory before that directory is renamed, so
				// it ends up in the final directory; the XML path is rebuilt to point there as
				// well.
				if (moveToDir != null) {
					File moveToFile = new File(outputDir, file.getName());
					file.renameTo(moveToFile);
					outputDir.renameTo(moveToDir);
					outputDir=moveToDir;
					xmlFile = new File(outputDir, xmlFile.getName());
				}
				if (metaDoc != null) {
					metaDoc.saveTo(xmlFile);
					if(writeXmlSignalFiles && createDirectories) {
						// For final directory "mail" the signal file is "mail.importdir" beside
						// it, created only after the XML has been saved.
						File signalFile = new File(outputDir.getPath() + ".importdir");
						signalFile.createNewFile();
					}
					
				}
			}
			catch(Exception ex) {
				// E-Mail mit Fehler umbenennen
				File errFile = new File(file.getParentFile(), file.getName() + ".err");
				// The error is logged with its stack trace and the mail gets an ".err" suffix in
				// place.
				logger.error("Error while processing file " + file.getName() + ": ", ex);
				file.renameTo(errFile);
			}
		
		}
		return ret;
	}

}
