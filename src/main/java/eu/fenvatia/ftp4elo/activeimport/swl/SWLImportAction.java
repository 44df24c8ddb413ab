/*
 * Imports each .swl file of an import directory as a keyword list named after the file without its
 * extension. execute checks out the existing list with a lock, parses the file with
 * SWLFileTransformer and checks in the new tree. It then deletes the keyword IDs found only in the
 * old tree and deletes the file. The ELOIXWrapper connection lives in a static field: getIxWrapper
 * creates it lazily from the first configured repository's login, and destroy logs it out.
 */
package eu.fenvatia.ftp4elo.activeimport.swl;

import de.elo.ix.client.Keyword;
import de.elo.ix.client.LockC;
import de.elo.ix.client.LockZ;

import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.FileLockChecker;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;

@FileBasedAction
public class SWLImportAction extends ActionBase {

    /**
     * Shared by all instances; null until the first successful getIxWrapper call.
     */
    private static ELOIXWrapper ixWrapper = null;

    /**
     * Any exception from logout is swallowed.
     */
    public void destroy() {
        try {
            if (ixWrapper != null) ixWrapper.logout();
        } catch (Exception ex) {
            ex.toString();
        }
    }

    /**
     * Builds a new wrapper with this action's application ID and the user, password and repository
     * URL of the first configured repository. It is stored only after checkConnection succeeds, so
     * a failed attempt is retried on the next call. An existing wrapper is checked again on every
     * call, and an empty repository array throws here.
     */
    protected ELOIXWrapper getIxWrapper() throws Exception {
        ELOIXWrapper wrapper = ixWrapper;
        if (wrapper == null) {
            String appID = "FTP4ELO SWLImporter";
            ELOIXConfig ixConfigSrc = ELOFtpConfig.getCurrentConfig().repositories().getELORepositories()[0].getLoginConfig();
            ELOIXConfig ixConfigDst = new ELOIXConfig();
            ixConfigDst.setApplicationID(appID);
            ixConfigDst.setUserName(ixConfigSrc.getUserName());
            ixConfigDst.setPassword(ixConfigSrc.getPassword());
            ixConfigDst.setRepositoryUrl(ixConfigSrc.getRepositoryUrl());
            wrapper = new ELOIXWrapper(ixConfigDst);
            wrapper.checkConnection();
            ixWrapper = wrapper;
        } else {
            wrapper.checkConnection();
        }
        return wrapper;
    }

    @Override
    public boolean checkExclusiveAccess(File file) {
        return FileLockChecker.checkExclusiveAccess(file);
    }

    @Override
    public boolean execute(ImportDir oImportDir, ImportAction oAction) {
        initLogger(oImportDir);
        boolean bRet = true;
        try {
            ELOIXWrapper wrapper = getIxWrapper();
            File dir = new File(oImportDir.getPath());
            // If the path is not a readable directory, listFiles returns null and the loop throws.
            // Any exception, here or for one file, ends processing of the remaining files and is
            // only logged.
            File[] fileArray = dir.listFiles(new ExtensionFilter("*.swl", true));

            for (File swlFile : fileArray) {
                if (logger.isInfoEnabled())
                    logger.info("Processing keyword list " + swlFile.getName());
                if (checkExclusiveAccess(swlFile)) {
                    String groupName = swlFile.getName();
                    // Stays NO unless the checkout succeeds, so checkin and delete use the lock
                    // only when one was taken.
                    LockZ lockz = LockC.NO;

                    // Strips only the last extension: Colors.swl gives Colors, and a.b.swl gives
                    // a.b.
                    if (groupName.indexOf(".") != -1)
                        groupName = groupName.substring(0, groupName.lastIndexOf("."));

                    Keyword[] keywordsOld = null;
                    try {
                        // If the checkout throws, keywordsOld stays null, so the new list is
                        // checked in without a lock and no old keywords are deleted.
                        keywordsOld = wrapper.getIx().ix().checkoutKeywords(new String[]{groupName}, wrapper.getCons().getKEYWORD().getMbEdit(), -1, wrapper.getCons().getLOCK().getYES());
                        lockz = wrapper.getCons().getLOCK().getYES();
                    } catch (Exception ex) {
                        ex.toString();
                    }

                    Keyword[] keywordsNew = SWLFileTransformer.transformSWLFile(swlFile, groupName);
                    wrapper.getIx().ix().checkinKeywords(keywordsNew, lockz);

                    if (keywordsOld != null) {
                        String[] deleteKeywords = SWLFileTransformer.getDeleteKeywords(keywordsOld, keywordsNew);
                        if (deleteKeywords.length > 0)
                            wrapper.getIx().ix().deleteKeywords(deleteKeywords, lockz);
                    }

                    // Deleted only after checkin and deletion succeeded; an earlier exception
                    // leaves the file in place.
                    swlFile.delete();
                }
            }

        } catch (Exception ex) {
            logger.error("SWLImportAction::execute() error occured: ", ex);
        }
        // bRet is never changed, so the result is true even after an error.
        return bRet;
    }

}
