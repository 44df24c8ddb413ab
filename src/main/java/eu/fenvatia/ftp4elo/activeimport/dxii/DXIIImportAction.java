/*
 * Imports document stacks that an external exporter drops into an exchange directory. For each
 * signal file with the watch extension, execute finds the matching stack directory and its
 * Export.xml. splitDXExportFile then writes one transformed XML per DOCUMENT element into the
 * import directory. The signal file is renamed with the done or error extension appended. If a
 * move directory is configured, stacks marked done are then moved there together with their signal
 * files, and destroy sets a flag that stops the loop before the next signal file.
 */
package eu.fenvatia.ftp4elo.activeimport.dxii;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLTransform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DXIIImportAction extends ActionBase {
	protected Logger logger = LoggerFactory.getLogger(DXIIImportAction.class);
	/**
	 * Checked only between signal files, so a file already in progress is finished first,
	 * including its wait for Export.xml.
	 */
	private boolean shutdownFlag = false;

	public DXIIImportAction() {
		super();
	}
	
	public void destroy() {
		this.shutdownFlag = true;
	}
	
	/**
	 * Copies character by character through a reader and writer using the platform default
	 * charset, so this is a text copy, not a byte copy.
	 */
	private void copyFile(File inputFile, File outputFile) throws FileNotFoundException, IOException {
		FileReader in = new FileReader(inputFile);
		FileWriter out = new FileWriter(outputFile);
		int c;

		while ((c = in.read()) != -1) {
			out.write(c);
		}
		in.close();
		out.close();
	}
	
	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		boolean ret = true;
		
		String exchangeDir = action.getString("exchangedir");
		String watchExtension = action.getString("watchextension");
		String addExtension = action.getString("doneextension");
		String errExtension = action.getString("errextension");
		String scopyExportFile = action.getString("importexportfile");
		action.getString("importarcpath");
		// Move Directory.
		String smoveDir = action.getString("movedir");
		File moveDir = null;
		
		// Enabled only by "true" or "1", ignoring case. Any other value, or none, leaves it off.
		boolean copyExportFile = false;
		
		if (
			(scopyExportFile != null) && 
			(
				(scopyExportFile.compareToIgnoreCase("true") == 0) ||	
				(scopyExportFile.compareToIgnoreCase("1") == 0)
			)
		) {
			copyExportFile = true;
		}
		
		if ( (watchExtension == null) || (watchExtension.length() == 0) ) {
			watchExtension = ".sf_export_finished";
		}

		if ( (addExtension == null) || (addExtension.length() == 0) ) {
			addExtension = ".elo_import_finished";
		}
		
		if ( (errExtension == null) || (errExtension.length() == 0) ) {
			errExtension = ".elo_import_error";
		}

		
		// Makes each extension start with a dot: "*.done" and "done" both become ".done", and
		// ".done" stays as it is.
		if (addExtension.startsWith("*")) {
			addExtension = addExtension.substring(1);
		} else if (!addExtension.startsWith(".")) {
			addExtension = "."+addExtension;
		}
		if (watchExtension.startsWith("*")) {
			watchExtension = watchExtension.substring(1);
		} else if (!watchExtension.startsWith(".")) {
			watchExtension = "."+watchExtension;
		}
		if (errExtension.startsWith("*")) {
			errExtension = errExtension.substring(1);
		} else if (!errExtension.startsWith(".")) {
			errExtension = "."+errExtension;
		}
		
		// A missing or non-directory exchange path returns false before any signal file is
		// touched.
		if ( (exchangeDir == null) || (exchangeDir.length() == 0) ) {
			if (logger.isErrorEnabled()) {
				logger.error("No Exchange directory for DXII data defined");
			}
			ret = false;
		} else {
			if (!new File(exchangeDir).isDirectory()) {
				if (logger.isErrorEnabled()) {
					logger.error("Exchange directory for DXII data does not exists: "+exchangeDir);
				}
				ret = false;
			}
		}
		
		if (!ret) return ret;
		
		File searchDir = new File(exchangeDir);
		File targetDir = new File(importDir.getPath());
		
		File[] fileArray = searchDir.listFiles(new ExtensionFilter(watchExtension,true));
		for (File signalFile : fileArray) {
			if (shutdownFlag) {
			    break;
			}
						
			logger.info("Processing DXII signal file " + signalFile.getName() + "...");

			// Both names append to the full signal file name, e.g.
			// S1.sf_export_finished.elo_import_error.
			File errFile = new File(searchDir,signalFile.getName()+errExtension);
			File doneFile = new File(searchDir,signalFile.getName()+addExtension);

			try {
				// get stack name without extension			    
				String stackName = signalFile.getName();
				// Strips the watch extension, so S1.sf_export_finished gives S1.
				stackName = stackName.substring(0, stackName.length() - watchExtension.length());
				
				// check first type of stack directory
				File dirStack = new File(searchDir,stackName);
				if (!dirStack.isDirectory()) {
				    // check alternate stack directory naming
		            stackName = signalFile.getName();
		            // The fallback cuts at the last dot instead, which matters when the watch
		            // extension holds several dots. With ".x.finished", S1.x.finished gives S1 in
		            // the first try and S1.x here.
		            stackName = stackName.substring(0, stackName.lastIndexOf("."));
		            dirStack = new File(searchDir,stackName);
		            if (!dirStack.isDirectory()) {
		                throw new Exception("DXII Stack Directory not found: " + stackName);
		            }
				}
				File exportFile = new File(dirStack,"Export.xml");
				if (!exportFile.isFile()) {
					/*
					 * The Export.xml may appear after the signal file, so check up to 10 times, once per second.
					 */
					int i = 0;
					// Waits up to ten seconds in one-second steps and blocks this loop meanwhile.
					for (i = 0; i < 10; i++) {
						Thread.sleep(1000);
						if (exportFile.isFile()) {
							break;
						}
					}
					if (!exportFile.isFile()) {
						throw new Exception("DXII Stack Export.xml is missing: " + stackName);
					}
				}
				// Splitting happens before the signal is renamed. A failure here therefore gives
				// the signal the error name, and no done file is created.
				splitDXExportFile(exportFile,targetDir);
				if (copyExportFile) {
					// Export a copy of the XML Export.xml...
					File exportFileDst = new File(targetDir,dirStack.getName()+"_Export.dat");
					File exportFileXml = new File(targetDir,dirStack.getName()+"_Export.xml");
					copyFile(exportFile, exportFileDst);
		      		XMLMetaDocument metaDoc= new XMLMetaDocument();
		      		metaDoc.setDirect(true);
		      		metaDoc.setDocFile(new File[] { new File(exportFileDst.getName()) });
		      		metaDoc.setAltFileName(exportFileXml.getName());
		      		metaDoc.saveTo(exportFileXml);
				}
				
				try {
					// A failed rename is only logged, and the signal file stays under its current
					// name in the exchange directory.
					Files.move(signalFile.toPath(), doneFile.toPath(), (StandardCopyOption.REPLACE_EXISTING) );
				} catch (Exception mex) {
					logger.error("Error moving "+signalFile.toString()+" to "+doneFile.toString(), mex);
				}
			} catch (Exception ex) {
				logger.error("Error while processing DXII signal file " + signalFile.getName() +": ", ex);
				// The rename result is not checked, so a failed rename leaves the signal under its
				// original name.
				signalFile.renameTo(errFile);
			}
		}

		// Without a move directory execute ends here. With one that exists or can be created, the
		// done stacks are moved below.
		if ( (smoveDir != null) && (smoveDir.length() > 0) ) {
			moveDir  = new File(smoveDir);
			if ( (moveDir.isDirectory() == false) && (moveDir.mkdirs() == false) ) {
				logger.warn("Cannot create move directory: "+moveDir.getPath());
			}
			if (moveDir.isDirectory() == false) {
				logger.error("Move directory does not exist or cannot be created. Cannot start move procedure.");
				return ret;
			}
		} else {
			return ret;
		}
		fileArray = searchDir.listFiles(new ExtensionFilter(addExtension,true));
		for (File signalFile : fileArray) {
			// Cuts at the first dot, so S1.sf_export_finished.elo_import_finished gives S1. A
			// stack directory whose own name contains a dot is not found this way.
			String stackName = signalFile.getName().substring(0, signalFile.getName().indexOf("."));
			boolean canMoveFile = false;
			File stackDir = new File(signalFile.getParent(),stackName);
			if (stackDir.isDirectory()) {
				try {
					// Move Stack Directory and its content...
					FileUtils.moveDirectoryToDirectory(stackDir, moveDir, true);
					canMoveFile = true;
				} catch(IOException ioex) {
					logger.error("Error moving stack dir " + stackDir.getName()+ ": ", ioex);
				}
			} else {
				logger.warn("Stack dir " + stackDir.getName() + " not found");
			}
			// The signal file is moved only after its stack directory moved, so the two stay
			// together. A stack that failed to move keeps its signal in place.
			if (canMoveFile) {
				try {
					// Move Signal file...
					FileUtils.moveFileToDirectory(signalFile, moveDir, true);
				} catch(IOException ioex) {
					logger.error("Error moving signal file "+ioex.toString() );
				}
			}
		}
		return ret;
	}
	
	/**
	 * Splits one Export.xml into one file per DOCUMENT. Each file gets copies of the root STACK
	 * and PROCESS elements without their children, plus full copies of ATTRIBUTES and that
	 * DOCUMENT. The result is transformed with docx.xsl from the config directory and written to
	 * targetDir.
	 */
	public void splitDXExportFile(File exportFile, File targetDir) throws Exception {
		Document xml = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
				// Any DTD reference, such as a DOCTYPE naming sfx_import.dtd, resolves to empty
				// input, so parsing does not need the DTD file. Returning null leaves other
				// entities to default resolution.
				if (systemId.contains(".dtd")) {
					return new InputSource(new StringReader(""));
				} else {
					return null;
				}
			}
		});
		
		try (FileInputStream exportStream = new FileInputStream(exportFile)) {
			xml = db.parse(exportStream);
		}
		Element stackElement 		= xml.getDocumentElement();
        Element attributesElement	= null;
        Element processElement		= null;
        
        // level 1
        for (int i = 0; i < stackElement.getChildNodes().getLength(); i++) {
			if (stackElement.getChildNodes().item(i) instanceof Element == false) continue;
            Element ele = (Element) stackElement.getChildNodes().item(i);
            
            if (ele.getNodeName().compareToIgnoreCase("ATTRIBUTES") == 0) {
            	attributesElement = ele;
            } else if (ele.getNodeName().compareToIgnoreCase("PROCESS") == 0) {
            	processElement = ele;
            }
        }
        
        // A PROCESS child is required: without one this call throws, and execute then gives the
        // signal file the error extension.
        NodeList nlDocuments = processElement.getChildNodes();
        
        for (int i = 0; i < nlDocuments.getLength(); i++) {
        
        	// Text and other non-element nodes have names such as #text, so everything except
        	// DOCUMENT elements is skipped.
        	if (nlDocuments.item(i).getNodeName().compareToIgnoreCase("DOCUMENT") != 0) continue;
        	
        	Element docElement = (Element) nlDocuments.item(i);
        	String outputFileName=null;
        	NodeList nlChildNodes = docElement.getChildNodes();
        	for (int j = 0; j < nlChildNodes.getLength(); j++) {
        			
        		if (nlChildNodes.item(j) instanceof Element == false) continue;
        		
        		Element ele = (Element) nlChildNodes.item(j);
        		// With several PAGE elements the last one names the file. For example, Path
        		// pages/P001.a.tif gives P001 and then Document$P001.xml.
        		if (ele.getNodeName().compareToIgnoreCase("PAGE") == 0) {
        			outputFileName = (new File(ele.getAttribute("Path"))).getName();
        			if ( outputFileName.indexOf(".") != -1 ) {
        				outputFileName=outputFileName.substring(0, outputFileName.indexOf("."));
        			}
        			outputFileName="Document$" + outputFileName + ".xml";
        		}
        	}
        	if (outputFileName == null) {
        		// without a PAGE the DOCUMENT has no file to import
        		logger.warn("DOCUMENT without PAGE skipped in " + exportFile);
        		continue;
        	}
			// erzeuge ein neues Dokument pro Indizierstapeleingang
            Document splitXml = db.newDocument();
            // importNode with false copies the element with its attributes only, and with true the
            // whole subtree. The new STACK lists PROCESS before ATTRIBUTES.
            Element newStackElement = (Element) splitXml.appendChild(splitXml.importNode(stackElement, false));
            Element newProcessElement = (Element)  newStackElement.appendChild(splitXml.importNode(processElement, false));
            Element newAttributesElement = (Element)  newStackElement.appendChild(splitXml.importNode(attributesElement, true));
            newProcessElement.appendChild(splitXml.importNode(docElement, true));
            DOMSource source = new DOMSource(splitXml);
            File xslFile = new File(ELOFtpGlobals.ConfigDir, "docx.xsl");
            File targetFile = new File(targetDir, outputFileName);
    		ByteArrayOutputStream bos = XMLTransform.transform(xslFile, source);
    		ByteArrayInputStream xmlStream = new ByteArrayInputStream(bos.toByteArray());
    		// FileOutputStream replaces an existing file. If two DOCUMENTs have PAGE paths with
    		// the same base name, only the later one's output remains.
    		FileOutputStream fos = new FileOutputStream(targetFile);
    		byte[] buffer = new byte[4096];
    		int read = 0;
    		while ( (read = xmlStream.read(buffer, 0, buffer.length ) ) > 0) {
    			fos.write(buffer,0,read);
    		}
			bos.close();
			xmlStream.close();
			fos.close();
        }
	}
}
