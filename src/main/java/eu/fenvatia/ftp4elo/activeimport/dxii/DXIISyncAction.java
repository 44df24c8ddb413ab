/*
 * Checks that the SF_INSTALL_DIR environment variable names a directory holding
 * MatchingDBImporter.exe and SFControl.exe, and logs an error if it does not. It starts no
 * program, and execute returns false on every path.
 */
package eu.fenvatia.ftp4elo.activeimport.dxii;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DXIISyncAction extends ActionBase {
    protected Logger logger = LoggerFactory.getLogger(DXIISyncAction.class);

	public DXIISyncAction() {
		super();
	}

	public void destroy() {
	}

	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		boolean ret = false;
		String installDir = System.getenv("SF_INSTALL_DIR");
		if ( (installDir != null) && (installDir.length() > 0) ) {
			File dir = new File(installDir);
			if (dir.isDirectory()) {
				// The paths use backslash separators and are resolved under the install directory.
				File importBin= new File(dir,"System\\bin\\MatchingDBImporter.exe");
				File controlBin = new File(dir,"System\\bin\\SFControl.exe");
				
				if ( (importBin.isFile() == false) || (controlBin.isFile() == false) ) {
					logger.error("Cannot find MatchingDBImporter.exe/SFControl.exe");
				}
			} else {
				logger.error("Install directory "+dir.getPath()+" not found");
			}
		} else {
			logger.error("Environment variable SF_INSTALL_DIR not set");
		}
		return ret;
	}
	

}
