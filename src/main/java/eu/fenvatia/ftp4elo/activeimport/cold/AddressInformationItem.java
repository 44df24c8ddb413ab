package eu.fenvatia.ftp4elo.activeimport.cold;

/**
 * An address block: the text of its rectangle becomes the keys name.Name1, .Name2, .Street, .Postalcode, .City
 * and .Country.
 */
public class AddressInformationItem extends RecognitionItem {
}
