package eu.fenvatia.ftp4elo.activeimport.ews;

/**
 * What a run does: DownloadAndPurge = download (when download is on), then purge (when purge is on).
 */
public enum OperationMethod {
    DownloadAndPurge
}
