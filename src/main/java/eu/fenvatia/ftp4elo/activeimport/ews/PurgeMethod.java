package eu.fenvatia.ftp4elo.activeimport.ews;

/**
 * Which mails a purge removes: Tag = the mails that carry the download tag.
 */
public enum PurgeMethod {
    Tag
}
