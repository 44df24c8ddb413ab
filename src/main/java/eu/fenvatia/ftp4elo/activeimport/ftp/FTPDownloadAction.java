/*
 * Mirrors the configured remote FTP folder into the import directory's path through
 * FTPClientHelper, which deletes each downloaded file on the server. Any failure is logged and
 * makes execute return false. main builds the action from command-line arguments and takes its
 * target folder from an optional "path" parameter.
 */
package eu.fenvatia.ftp4elo.activeimport.ftp;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.util.Date;

/**
 * Class for downloading a folder structure from a configured FTP Server
 */
public class FTPDownloadAction extends ActionBase {
	public void destroy() {
	}

	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		boolean ret = true;

		initLogger(importDir);

		FTPDownloadConfig downloadConfig;
		downloadConfig = FTPDownloadConfig.fromImportAction(action);

		final String loggerPrefix = importDir.getLoggerName();
		// Connecting and logging in happen in the helper's constructor, so their errors also reach
		// the catch below.
		try (FTPClientHelper clientHelper = new FTPClientHelper(downloadConfig, loggerPrefix)) {
			// Start download; the connection is closed automatically when leaving the
			// try block.
			clientHelper.downloadFolder(importDir.getPath());

			if (logger.isInfoEnabled())
				logger.info("Finishing action at " + new Date());
		} catch (Exception ex) {
			if (logger.isErrorEnabled())
				logger.error("Error connecting to FTP Server: ", ex);
			ret = false;
		}

		return ret;
	}

	public static void main(String[] args) {
		ImportAction action = ImportAction.fromArgs(args);
		ImportDir dir = new ImportDir();
		if (action.hasParameter("path"))
			dir.setPath(action.getString("path"));

		FTPDownloadAction da = new FTPDownloadAction();
		da.execute(dir, action);
	}
}
