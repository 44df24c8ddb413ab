/*
 * Exports repository objects described by XML request files. Each *.xml file in an import
 * directory is parsed into metadata documents, and each document becomes an index search. The
 * files of the matching objects are downloaded into a fresh temporary folder, which is moved under
 * an export base directory once the search has no more results. execute drives the whole flow and
 * calls getIxWrapper before each search call; that method lazily builds a connection shared
 * through a static field and checks it again on later calls. A request file is deleted once all
 * its documents are handled, or renamed with an .err suffix when a step throws.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import de.elo.ix.client.DocVersion;
import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindOptions;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;

import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class XMLExportAction extends ActionBase {
	/**
	 * Shared by all instances of this class; stays null until getIxWrapper first succeeds.
	 */
	private static ELOIXWrapper ixWrapper = null;

	@Override
	public void destroy() {

	}

	/**
	 * On first use, builds a wrapper from the user name, password and URL of the first configured
	 * repository, under its own application ID, and stores it only after checkConnection returns;
	 * if the check throws, the field stays null and the next call tries again.
	 */
	protected ELOIXWrapper getIxWrapper()
			throws Exception {
		ELOIXWrapper wr = ixWrapper;
		if (wr == null) {
			String appID = "FTP4ELO XMLExporter";
			ELOIXConfig ixConfigSrc = ELOFtpConfig.getCurrentConfig()
					.repositories().getELORepositories()[0].getLoginConfig();
			ELOIXConfig ixConfigDst = new ELOIXConfig();
			ixConfigDst.setApplicationID(appID);
			ixConfigDst.setUserName(ixConfigSrc.getUserName());
			ixConfigDst.setPassword(ixConfigSrc.getPassword());
			ixConfigDst.setRepositoryUrl(ixConfigSrc.getRepositoryUrl());
			wr = new ELOIXWrapper(ixConfigDst);
			wr.checkConnection();
			ixWrapper = wr;
		} else {
			wr.checkConnection();
		}
		return (wr);
	}

	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		initLogger(importDir);
		// ret is never changed, so the method returns true even when files fail; those failures
		// are logged and marked by the .err rename.
		boolean ret = true;
		boolean exportDocuments = getBool(action, "exportdocuments", true);
		boolean exportMetadata = getBool(action, "exportmetadata", false);
		XMLMetaDocument[] docArray;
		try {
			File dir = new File(importDir.getPath());
			InputStream xmlStream = null;

			// If listFiles returns null, the loop throws and the outer catch logs one error for
			// the whole directory.
			for (File xmlFile : dir.listFiles(new ExtensionFilter("*.xml", true))) {
				if (logger.isInfoEnabled()) {
					logger.info("Processing export document "
							+ xmlFile.getName());
				}
				try {
					// Files failing checkExclusiveAccess are skipped without being deleted or
					// renamed.
					if (checkExclusiveAccess(xmlFile)) {
						xmlStream = new FileInputStream(xmlFile);
						try {
							docArray = XMLMetaDocument.fromXmlFile(xmlFile,
									xmlStream);
						} finally {
							// Closing in finally releases the handle even when parsing throws,
							// before the file is deleted or renamed.
							xmlStream.close();
						}

						for (XMLMetaDocument metadoc : docArray) {
							File exportBaseDir = null;
							// Each metadata document gets its own folder under the TMP directory,
							// named by the current millisecond time, e.g. Export-123456.
							File exportTmpDir = new File(System
									.getenv("TMP"), "Export-"
									+ System.currentTimeMillis());
							logger.info("Creating new temporary export path: "
									+ exportTmpDir.getPath());
							if ((metadoc.getExportPath() != null)
									&& (metadoc.getExportPath().length() > 0)) {
								exportBaseDir = new File(metadoc.getExportPath());
								// a relative export path lies below the import dir and stays inside it
								if (!exportBaseDir.isAbsolute()) {
									exportBaseDir = new File(dir, metadoc.getExportPath());
									if (!exportBaseDir.getAbsoluteFile().toPath().normalize().startsWith(dir.getAbsoluteFile().toPath().normalize()))
										throw new Exception("Export path outside the import dir: " + metadoc.getExportPath());
								}
							} else {
								// Without an export path, results land in the import directory
								// itself.
								exportBaseDir = new File(importDir.getPath());
							}
							if (!exportBaseDir.isDirectory()) {
								exportBaseDir.mkdir();
							}
							if (!exportTmpDir.isDirectory()) {
								exportTmpDir.mkdir();
							}

							FindOptions findOptions = new FindOptions();
							FindByIndex fbi = new FindByIndex();
							FindInfo findInfo = new FindInfo();
							findInfo.setFindOptions(findOptions);
							// Only non-empty criteria are set on the search; null or empty ones
							// leave it unrestricted on that field.
							if ((metadoc.getExternalDate() != null)
									&& (metadoc.getExternalDate().length() > 0)) {
								fbi.setXDateIso(metadoc.getExternalDate());
							}
							if ((metadoc.getInsertDate() != null)
									&& (metadoc.getInsertDate().length() > 0)) {
								fbi.setIDateIso(metadoc.getInsertDate());
							}
							if ((metadoc.getMaskId() != null)
									&& (metadoc.getMaskId().length() > 0)) {
								fbi.setMaskId(metadoc.getMaskId());
							}
							SordZ sordz = new SordZ(SordC.mbLean.getBset());
							findInfo.setFindByIndex(fbi);
							if (exportDocuments) {
								// also request the document version so the files can be downloaded
								sordz.setBset(sordz.getBset()
										| 0x40000000000000L);
							}

							// Results arrive in pages of at most 200 objects.
							FindResult findResult = getIxWrapper()
									.getIx()
									.ix()
									.findFirstSords(findInfo, 200, sordz);

							// Counts the objects received so far and is passed as the start index
							// of the next page; e.g. after two pages of 200, the next request
							// starts at 400.
							int totalIndex = 0;
							while (true) {
								if ((findResult.getSords() != null)
										&& (findResult.getSords().length > 0)) {

									logger.info("Found "
											+ findResult.getSords().length
											+ " objects ...");

									for (Sord sord : findResult.getSords()) {
										logger.info("Processing object #"
												+ sord.getId() + " ...");
										// Objects without a version, and every object when
										// document export is off, are only logged.
										if ((sord.getDocVersion() != null)
												&& (exportDocuments)) {
											try {
												logger
														.info("Downloading document file for object #"
																+ sord.getId());
												DocVersion dv = sord.getDocVersion();
												String ext = dv.getExt();
												// Gives the extension a leading dot, so pdf and .pdf
												// both yield Document$42.pdf for object 42; an empty
												// extension yields no suffix.
												if ((ext.length() > 0)
														&&
													(!ext.startsWith("."))) {
													ext = "." + ext;
												}
												File localFile = new File(
														exportTmpDir, "Document$"
																+ sord.getId()
																+ ext);
												ixWrapper.getIx().download(
														dv.getUrl(), localFile);
											} catch (Exception exDownload) {
												logger
														.error("Error while downloading the document: ",
																exDownload);
											}
										} else {
											logger.info(
													"No version information for object "
															+ sord.getId());
											logger
													.info("No document download necessary");
										}
									}
									totalIndex += findResult.getSords().length;
								}
								// Only after the last page is the search closed and the temporary
								// folder moved into the base directory; an earlier exception
								// leaves the folder in TMP and sends the request file to the .err
								// branch.
								if (!findResult.isMoreResults()) {
									getIxWrapper().getIx().ix().findClose(
											findResult.getSearchId());
									FileUtils.moveDirectory(exportTmpDir, new File(exportBaseDir,
											exportTmpDir.getName()));
									break;
								}
								findResult = getIxWrapper().getIx()
										.ix().findNextSords(
												findResult.getSearchId(),
												totalIndex, 200, sordz);
							}
						}
						// Reached only when every document in the file finished without throwing.
						xmlFile.delete();
					}
				} catch (Exception fileEx) {
					logger.error("Error while processing export file: "
							+ xmlFile.getName(), fileEx);
					// Appends .err to the full name, e.g. orders.xml becomes orders.xml.err; the
					// rename result is not checked.
					File errFileName = new File(xmlFile.getParentFile(),
							xmlFile.getName() + ".err");
					logger.info("Renaming file " + xmlFile.getName() + " --> "
							+ " " + errFileName.getName());
					xmlFile.renameTo(errFileName);
				}
			}
		} catch (Exception ex) {
			logger.error("General exception while collecting export files: ",
					ex);
		}
		return (ret);
	}

}
