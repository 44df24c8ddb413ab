/*
 * Scans an import directory for .ini and .inf files and converts each one into an XML metadata
 * document. The XML is saved next to the source under the same base name with an .xml extension,
 * and the source is then deleted. When a file fails, it is renamed with an .err suffix instead.
 * destroy() sets a flag that the scan checks before each file, so a running scan stops between
 * files, never in the middle of one. main runs the conversion from the command line, either on one
 * input/output pair or on the working directory.
 */
package eu.fenvatia.ftp4elo.activeimport.ini;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

import java.io.File;

@FileBasedAction
public class INIConvertAction extends ActionBase {
	
	private boolean shutdownFlag = false;
	
	
	public void destroy() {
		this.shutdownFlag = true;
	}

	@Override
	public boolean execute(final ImportDir importDir, final ImportAction action) {
		
		boolean ret = true;
		 
		initLogger(importDir);
		
		try {
			// Find all *.ini and *.inf files 
	
			File dir = new File(importDir.getPath());
			final ExtensionFilter importFilter = new ExtensionFilter(new String[] {"*.ini", "*.inf"}, true);
			// If the path is not a readable directory, listFiles returns null and the loop throws;
			// the outer catch only logs this.
			final File[] files = dir.listFiles(importFilter);

			for ( File iniFile : files) {
				
				if (shutdownFlag) {
					break;
				}
				
				try {
					
					// Locked files are skipped without being renamed, so a later run picks them up
					// again.
					if (!checkExclusiveAccess(iniFile)) {
						if(logger.isInfoEnabled()) {
							logger.info("INI file is currently locked: "+iniFile.getName());
						}
						continue;
					}
					
					if (logger.isInfoEnabled()) {
						logger.info("Processing INI file "+iniFile.getName());									
					}
	
					String fn = iniFile.getName();
					// Only the last extension is replaced, so "scan.001.ini" becomes
					// "scan.001.xml".
					if (fn.contains(".")) {
						fn = fn.substring(0,fn.lastIndexOf(".")) + ".xml";
					}
					
					File xmlFile = new File(iniFile.getParentFile(), fn);

					XMLMetaDocument metaDoc = INIConverter.convertToXMLDocument(iniFile);
					// The XML is saved before the INI is deleted, so a failed save sends the
					// source to the .err rename rather than losing it.
					metaDoc.saveTo(xmlFile);

					// Delete INI file
					iniFile.delete();
				} catch (Exception ex) {
					if (logger.isErrorEnabled()) {
						logger.error("Error while processing INI file "+iniFile.getName()+": ", ex);
					}
					// Rename file so we won't try to process it again.
					File errFile = new File(iniFile.getParentFile(), iniFile.getName()+".err");
					iniFile.renameTo(errFile);
				}
			}
		} catch (Exception ex) {
			if (logger.isErrorEnabled()) {
				logger.error("INIConvertAction::execute() error occured: ", ex);
			}
		}
		// ret is never changed, so execute returns true even when files or the listing fail.
		return ret;
	}

	public static void main(String[] args) throws Exception {
		// With at least two arguments, ImportAction parses them. If both "i" and "o" are present,
		// one file is converted directly; otherwise execute runs over the current working
		// directory.
		if(args.length>=2)
		{
			ImportAction action = ImportAction.fromArgs(args);
			ImportDir importDir = new ImportDir();
			importDir.setPath(System.getProperty("user.dir"));
			if (action.hasParameter("i") && action.hasParameter("o")) {
				File iniFile = new File(action.getString("i"));
				File xmlOutFile = new File(action.getString("o"));
				XMLMetaDocument metaDoc = INIConverter.convertToXMLDocument(iniFile);
				metaDoc.saveTo(xmlOutFile);
			} else {
				INIConvertAction convertAction = new INIConvertAction();
				convertAction.execute(importDir, action);
			}
		} else {
			System.out.println("Usage: INIConvertAction inFile outFile");
		}
	}

}
