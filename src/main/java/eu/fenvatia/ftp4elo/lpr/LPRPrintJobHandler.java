package eu.fenvatia.ftp4elo.lpr;

/**
 * Takes over the data files of the print jobs an LPR port receives: one start, the data in blocks, one finish per
 * data file.
 */
public interface LPRPrintJobHandler {

	void handleStart(LPRPrintJob printJob) throws LPRException;

	void handleData(LPRPrintJob printJob, byte[] buffer, int offset, int read) throws LPRException;

	void handleFinish(LPRPrintJob printJob);
}
