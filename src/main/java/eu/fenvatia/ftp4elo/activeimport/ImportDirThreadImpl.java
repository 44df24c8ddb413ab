/*
 * Runs an import dir's actions on a dedicated thread. run() waits on syncHandle for the interval
 * or until runNow() or shutdown() notifies it, then exits if shutdown was requested or otherwise
 * calls runActions. runActions resets counters, executes each enabled action in order, records
 * distinct error messages in a bounded queue, and rethrows so the loop logs the failure.
 */
package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;

import java.util.Date;

import org.slf4j.Logger;

public class ImportDirThreadImpl extends Thread implements ImportDirThread {

	protected Logger logger = null;
	private Object waitHandle = new Object();
	private final Object syncHandle = new Object();
	private ImportDir importDir = null;
	
	public ImportDirThreadImpl(ImportDir importDir)
	{
		String threadLoggerName = importDir.getThreadLoggerName();
		this.importDir = importDir;
		this.logger = importDir.getLogger();
		
		if ((importDir.getAlias() != null) && (importDir.getAlias().length() > 0))
        {            
            try
            {
                this.setName(threadLoggerName);
            }
            catch (Exception ex)
            {
                logger.error("Cannot set name for import dir thread, import dir alias:  " + importDir.getAlias() + ": ", ex);
            }
        }
	}
	
	public ImportDir getImportDir() {
		return this.importDir;
	}
	
	@Override
	public void run() {
		
	    isRunning = true;
	    startDate = new Date();
	    
		while (true) {
			
			synchronized (syncHandle) {
				
				try {
					
					// The interval is in seconds, so 30 gives a 30000 ms wait; an interval of 0
					// makes wait block until notified.
					syncHandle.wait(this.importDir.getInterval() * 1000);
					if (shutdownFlag) {
						break;
					}

					busy = true;
					ImportDirThreadImpl.runActions(this.importDir);
					if (logger.isDebugEnabled()) {
						logger.debug("ImportDirThread::run() cycling");						
					}

				} 
				catch (InterruptedException ie) {
					if(logger.isErrorEnabled()) {
						logger.error("Shutdown detected");
					}
					break;
				} 
				catch (Exception ex) {
					if(logger.isErrorEnabled()) {
						logger.error("ImportDirThread::run() error occured: ", ex);
					}
					if (shutdownFlag) {
						break;
					}
				} 
				finally {
					busy = false;
					this.importDir.setLastFinishTime(new Date());
				}

			}
			
		}
		
		endDate = new Date();
		isRunning = false;		
	}

	private boolean shutdownFlag = false;
	private boolean busy = false;
	private Date startDate = null;
	private Date endDate = null;
	private boolean isRunning = false;

	@Override
	public boolean isBusy() {
		return busy;
	}

	@Override
	public void runNow() {
		synchronized (syncHandle) {
			syncHandle.notify();
		}
	}

	/**
	 * The flag is set before notifying, so the woken thread sees it right after wait returns; if
	 * the thread is not yet running, it exits at its first wake-up.
	 */
	public void shutdown() {
		
		shutdownFlag = true;
        if (this.isRunning)
            synchronized (this.syncHandle)
            {
                this.syncHandle.notify();
            }
	}
	
	public static void runActions(ImportDir importDir) throws Exception {

		try {

			importDir.resetCounters(true);
			importDir.setRunning(true);
			importDir.setLastStartTime(new Date());

			// Actions run in list order, and the first action that throws skips the rest for this
			// cycle.
			for (ImportAction action : importDir.actions()) {

				if (!action.isEnabled()) {
					continue;
				}
				else {
					Action actionObj = importDir.getActionInstance(action);
					actionObj.setLogger(importDir.getLogger());
					actionObj.execute(importDir, action);
				}
			}

		} catch (Exception ex) {
			importDir.incErrorCount();

			String msg = ex.getMessage();
			// Only non-empty messages that are not already queued are stored; when the queue is at
			// the limit, the oldest is polled first, so with a limit of 10 the queue stays at 10.
			if ((msg != null) && (msg.length() > 0) && (!importDir.getErrorQueue().contains(ex.getMessage()))) {
				if (importDir.getErrorQueue().size() >= ELOFtpGlobals.MAX_ERROR_BACKLOG) {
					importDir.getErrorQueue().poll();
				}
				importDir.getErrorQueue().add(ex.getMessage());
			}

			throw ex;
		} finally {
			importDir.setRunning(false);
			importDir.setLastFinishTime(new Date());
		}
	}
}
