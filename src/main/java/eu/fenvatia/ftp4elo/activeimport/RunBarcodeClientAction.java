/*
 * Makes the inherited barcode client action available from this package, unchanged.
 */
package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.ftp4elo.activeimport.barcode.BarcodeClientAction;

public class RunBarcodeClientAction extends BarcodeClientAction {
}
