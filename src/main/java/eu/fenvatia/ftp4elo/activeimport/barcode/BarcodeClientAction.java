/*
 * Runs a barcode scan client as a command-line import action built on GenericCLIAction. main
 * parses both an ImportDir and an ImportAction from the same argument array and passes them to
 * execute. This subclass only fills in hooks: the default executable name, the parameter names it
 * reports as supported, and a silent setting added during enrichment.
 */
package eu.fenvatia.ftp4elo.activeimport.barcode;

import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.generic.GenericCLIAction;

public class BarcodeClientAction extends GenericCLIAction {
    public static void main(String[] args) {
        var importDir = ImportDir.fromArgs(args);
        var importAction = ImportAction.fromArgs(args);
        var action = new BarcodeClientAction();
        action.execute(importDir, importAction);
    }

    /**
     * getSupportedParameterNames returns this array by reference, so every caller shares this one
     * instance and a change made through any of them shows up in all later calls.
     */
    private static final String[] SUPPORTED_PARAMETER_NAMES = new String[]{
            "inputpath",
            "inputfile",
            "outputpath",
            "archivedir",
            "archivefiles",
            "nobarcodedir",
            "blankpagesbackupdir",
            "damagedfilesbackupdir",
            "logfilename",
            "barcodetype",
            "barcoderegex",
            "barcodedelimiter",
            "barcodefielddelimiter",
            "splitsamebarcodes",
            "groups",
            "groupregex",
            "enginetype",
            "profilename",
            "outputformat",
            "renderdpi",
            "jpegquality",
            "writemetafiles",
            "metafileformat",
            "doctype",
            "metakeyname",
            "metakeyindex",
            "metaotherkeys",
            "lowmetafields",
            "multipage",
            "docminpagecount",
            "docmaxpagecount",
            "removeblankpages",
            "blankpagesconfidence",
            "autorotate",
            "usetickcount",
            "enabledisplayname",
            "statusonly",
            "silent",
            "deletefiles",
            "deleteaddextension",
            "ignorearchiveflag",
            "wait",
            "exitscript"
    };

    @Override
    protected String getDefaultExeName() {
        return "SWXScanClient.exe";
    }

    @Override
    protected String[] getSupportedParameterNames() {
        return SUPPORTED_PARAMETER_NAMES;
    }

    @Override
    protected void enrichActionParameters(ImportDir importDir, ImportAction action) {
        // The base enrichment runs before the silent setting is applied, so whatever the base
        // class adds is already present when ensureParameter is called.
        super.enrichActionParameters(importDir, action);

        ensureParameter(action, "silent", "true");
    }
}
