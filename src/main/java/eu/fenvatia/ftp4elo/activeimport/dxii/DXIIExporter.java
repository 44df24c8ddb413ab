/*
 * Packages one repository document as a stack in an exchange directory. A new subfolder receives
 * the document file as <guid>.pdf and an XML descriptor with a STACK root, one IMAGE entry and
 * optional ATTRIBUTES. A sibling trigger file then marks the stack as complete. exportSingleSord
 * drives the fixed order: createSubFolder, createXmlFile, copy and IMAGE entry, closeStack. The
 * folder name, path, writers and counters are instance state shared by these steps, so exports on
 * one instance must not interleave.
 */
package eu.fenvatia.ftp4elo.activeimport.dxii;

import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DXIIExporter {
	

	/**
	 * Number of IMAGE entries in the open stack. closeStack resets it, and the trigger file is
	 * only created while it is above zero.
	 */
	private int docCounter = 0;
  private int imageCounter = 0;
  /**
   * Counts the folders this instance has created. With stack-per-document it is appended to the
   * folder name, so two exports in the same second get different names instead of failing in
   * mkdirs.
   */
  private int stackCounter = 0;
  private File triggerFile = null;
  private DXIIExporterConfig config;
  private BufferedWriter buffWriter = null;
  private FileWriter fileWriter = null;
  private String subFolderName = null;
  private File subFolderPath = null;
  private Date receiptDate = null;
  private boolean isStackOpen = false;
 
  private ELOIXWrapper ixWrapper;
  
  protected static Logger log = LoggerFactory.getLogger(DXIIExporter.class);
  
	public DXIIExporter(DXIIExporterConfig config, ELOIXWrapper ixWrapper) {
		this.config = config;
		this.ixWrapper = ixWrapper;
	}
	
	
	  /**
	   * Requires createXmlFile to have run first. It writes the closing STACK tag for the element
	   * opened there and closes both writers.
	   */
	  private void closeXmlFile() throws IOException {
	    //close the xml file
	    this.buffWriter.write("</STACK>");
	    this.buffWriter.flush();
	    if (this.fileWriter != null) {
	      this.fileWriter.close();
	    }
	    if (this.buffWriter != null) {
	      this.buffWriter.close();
	    }
	  }
	  
	  private void createSubFolder() throws IOException {
	    String docXtractorDir = this.config.getExchangeDir();
	    String eloUserName = this.ixWrapper.getActiveUserName();
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    Date today = new Date();
	    
	    // Example: mandatory "AB", suffix "X1", stack counter 0, stack per document on and archive
	    // name appended give SFB_<user>_<yyyyMMdd_HHmmss>_0_abx1_<archive>. The suffix follows the
	    // mandatory part with no separator.
	    this.subFolderName = "SFB_" + eloUserName + "_" + sdf.format(today);
	    if ( config.isStackPerDocument() ) {
	      // append the running stack counter of this exporter
	      this.subFolderName += "_" + Integer.toString(this.stackCounter);
	    }
	    
	    if( this.config.getMandatory() != null && this.config.getMandatory().length() > 0) {
	      this.subFolderName += "_" + this.config.getMandatory().toLowerCase();
	    }
        
	    if( this.config.getMandatorySuffix() != null && this.config.getMandatorySuffix().length() > 0) {
	      this.subFolderName += this.config.getMandatorySuffix().toLowerCase();
	    }
	    
	    if ( this.config.isAppendArchiveName() ) {
	      this.subFolderName += "_" + ixWrapper.getArcName();
	    }
	    
	    this.subFolderPath = new File(docXtractorDir, this.subFolderName);
	    // mkdirs also returns false when the folder already exists, so a name clash ends the
	    // export with this IOException.
	    if (!this.subFolderPath.mkdirs()) {
	      throw new IOException("Cannot create exchange directory sub folder " + this.subFolderPath.toString());
	    }
	    // Incremented only after the folder was actually created.
	    this.stackCounter++;
	  }
	  
	  
	  /**
	   * Leaves the STACK element open for the IMAGE entries and attributes that follow;
	   * closeXmlFile closes it. Config values go into the XML attributes as they are.
	   */
	  public void createXmlFile() throws IOException {
	    //create meta data xml
	    File xmlFile = new File(this.subFolderPath, this.config.getXmlFileName());
	    this.fileWriter = new FileWriter(xmlFile);
	    this.buffWriter = new BufferedWriter(this.fileWriter);
	    this.buffWriter.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?>");
	    this.buffWriter.write("\r\n");
	    this.buffWriter.write("<!DOCTYPE STACK SYSTEM \"" + this.config.getDocXtractorPath() + "\\System\\Config\\DTD\\sfx_import.dtd\">");
	    this.buffWriter.write("\r\n");
	    this.buffWriter.write("<STACK Category=\"" + this.config.getCategory() + "\" LocationType=\"File\" Priority=\"5\" StackID=\"" + this.subFolderName + "\" SubSystem=\"" + this.config.getSubSystem() + "\"");
	    this.buffWriter.write(">");
	    this.buffWriter.write("\r\n");
	  }
	  
	  
	  private void createTriggerFile() throws IOException {
	    if (this.docCounter > 0) {
	      // The trigger file sits next to the folder and is named after it plus the configured
	      // extension. For example, SFB_..._0.trg sits beside the folder SFB_..._0.
	      this.triggerFile = new File(this.subFolderPath.getPath() + "." + config.getTriggerFileExt());
	      this.triggerFile.createNewFile();
	    } else {
	      // A stack with no documents is deleted instead of being triggered.
	      FileUtils.deleteDirectory(this.subFolderPath);
	    }
	  }
	  
	  private void writeStackAttributes() throws IOException {
	    HashMap<String, String> attributes = new HashMap<>();
	    
	    if( this.config.getMandatory() != null && this.config.getMandatory().length() > 0) {
	      String mand = this.config.getMandatory();
          if( this.config.getMandatorySuffix() != null && this.config.getMandatorySuffix().length() > 0) {
        	mand += this.config.getMandatorySuffix().toLowerCase();
          }
	      // Unlike in the folder name, the suffix is used here only when a mandatory value exists.
	      // With "ab" and "X1" the key gets "ABX1".
	      attributes.put("$RecipientNo", mand.toUpperCase());
	    }
	    if (this.receiptDate != null) {
	      SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
	      attributes.put("$DateOfReceipt", fmt.format(this.receiptDate));
	    }
	    
	    //Only write if there are any attributes to be written
	    if (attributes.size() > 0) {
	      this.buffWriter.write("<ATTRIBUTES>");
	      for (Map.Entry<String, String> entry: attributes.entrySet()) {
	    	  this.buffWriter.write("<KeyValuePair Key=\"" + entry.getKey() + 
		    			"\" Value=\"" + entry.getValue() + "\"/>");
	      }
	      this.buffWriter.write("</ATTRIBUTES>");
	    }
	  }
	  
	  /**
	   * Method exportSingleSord
	   * Exports the given document into a new sub folder of the exchange directory
	   * @param guid - GUID of the document
	   * @return the Folder-Name that has been created by the method for the document
	   * @throws Exception
	   */
	  public String exportSingleSord(String guid) throws Exception {
			 // Fetches the entry by GUID without taking a lock, using the lean member set plus one
			 // extra selector bit.
			 return exportSingleSord( ixWrapper.getIx().ix().checkoutSord(guid, new SordZ(0x40000000000000L | SordC.mbLean.getBset()), LockC.NO));
	  }
	  
	  /**
	   * Each call builds a complete stack with one IMAGE entry and returns its folder name. The
	   * stored copy gets a .pdf name whatever the downloaded content is.
	   */
	  public String exportSingleSord(Sord sord) throws Exception {
		  
		  createSubFolder();
		  createXmlFile();
		  
		  File cacheFile = ixWrapper.downloadDocument(sord.getGuid());
		  File newFile = new File(subFolderPath, sord.getGuid()+".pdf");
		  FileUtils.copyFile(cacheFile, newFile);
		  
	  	  // DocID is the current docCounter, which is 0 after any completed previous export.
	  	  // ImageID is imageCounter, which closeStack resets.
	  	  this.buffWriter.write("<IMAGE DocID=\"" + this.docCounter + "\" ImageID=\"" + this.imageCounter + "\" LocationID=\"" + newFile.getName() + "\"/>");
	  	  this.buffWriter.write("\r\n");
	  	  this.docCounter++;
	  	  
		  closeStack();
		  
		  return this.subFolderName;
	  }
	  
	  /**
	   * Attributes must be written before the closing tag, and the trigger is created only after
	   * the XML is closed. The counters are then reset for the next stack.
	   */
	  private void closeStack() throws IOException {
	    writeStackAttributes();
	    closeXmlFile();
	    if (this.docCounter > 0) {
	      createTriggerFile();
	    }
	    
	    this.imageCounter = 0;
	    this.docCounter = 0;
	    this.isStackOpen = false;
	  }
}
