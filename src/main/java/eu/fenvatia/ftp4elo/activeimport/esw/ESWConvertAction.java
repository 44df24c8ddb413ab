/*
 * Converts each matching file in the import directory into an XML document saved beside it under
 * the same base name, then deletes the source. A file that fails conversion is renamed with ".err"
 * appended. Files that checkExclusiveAccess rejects are skipped and left in place. destroy sets a
 * flag that execute checks before each file, so a running pass stops between files, not in the
 * middle of one.
 */
package eu.fenvatia.ftp4elo.activeimport.esw;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FileBasedAction
public class ESWConvertAction extends ActionBase {
	protected Logger logger = LoggerFactory.getLogger(ESWConvertAction.class);
	private boolean shutdownFlag = false;
	
	public ESWConvertAction() {
	}

	public void destroy() {
		this.shutdownFlag = true;
	}
	
	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		boolean ret = true;
		try {
			File dir = new File(importDir.getPath());
			File[] fileArray = dir.listFiles(new ExtensionFilter(new String[] { "*.es8", "*.esw" }, true));
			for (File eswFile : fileArray) {
				if (shutdownFlag) {
					return ret;
				}
				try {
					if (!checkExclusiveAccess(eswFile)) {
						logger.info("ESW file is currently locked: " + eswFile.getName());
						continue;
					}
					logger.info("Processing ESW file " + eswFile.getName());
					String fn = eswFile.getName();
					if (fn.contains(".")) {
						// The last extension is replaced, so "in.esw" is written as "in.xml" in
						// the same folder.
						fn = fn.substring(0, fn.lastIndexOf(".")) + ".xml";
					}
					File xmlFile = new File(eswFile.getParentFile(), fn);
					XMLMetaDocument metaDoc = ESWConverter.convertToXMLDocument(eswFile);
					metaDoc.saveTo(xmlFile);
					// The source is deleted only after the save returns, so a failed save leaves
					// it to be renamed in the catch block.
					eswFile.delete();
				}
				catch (Exception ex) {
					logger.error("Error while processing ESW file " + eswFile.getName() + ": ", ex);
					File errFile = new File(eswFile.getParentFile(), eswFile.getName() + ".err");
					eswFile.renameTo(errFile);
				}					
			}
		}
		catch (Exception ex) {
			logger.error("ESWConvertAction::execute() error occured: ", ex);
		}
		return ret;
	}
}
