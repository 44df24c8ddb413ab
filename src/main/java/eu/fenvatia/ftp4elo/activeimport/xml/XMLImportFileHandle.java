/*
 * Tracks one import entry: a file, or just a name when there is no file, together with its
 * metadata documents, the stored error or exception, the created object and workflow IDs, and its
 * variables. When an import fails, executeErrorAction renames the file to an error name, which can
 * come from the import rule's expression evaluated by the context's parser and dictionary. It also
 * records an old and a new log file name, and renameLogFile must be called afterwards to move the
 * log to match. The context, set by the constructor or setContext, is read only in
 * executeErrorAction.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.elo.easyapi.ELOIXExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLImportFileHandle {
	protected Logger logger						= LoggerFactory.getLogger(XMLImportFileHandle.class);
	private XMLImportContext ctx					= null;
	private File file								= null;
	private String name								= null;
	private XMLMetaDocument[] metaDocument			= null;
	private File oldLogFile							= null;
	private File newLogFile							= null;
	private Exception exception						= null;
	private Error error								= null;
	private String objectId							= null;
	private String workflowId						= null;

	public XMLImportFileHandle(){}
	public XMLImportFileHandle(XMLImportContext ctx){
		this.ctx		= ctx;
	}
	private XMLVariableCollection variables			= new XMLVariableCollection();

	/**
	 * Execute the implemented error action by renaming the file to .err and
	 * then preparing the rename of the log file
	 */
	public void executeErrorAction() {
		executeErrorAction(".err");
	}

	public void executeErrorAction(String extension) {
		if (file != null) {
			// By default the extension is added to the full name, so "a.xml" becomes "a.xml.err".
			String errFileName			= file.getName() + extension;

			// Check for error filename
			if (ctx != null && ctx.ImportRule != null && ctx.ImportRule.hasErrFileName()) {
				// If the rule's error name is not an expression, or evaluating it throws, the
				// exception is only logged and the default name is kept.
				try {
				if (!ELOIXExpressionParser.isExpression(ctx.ImportRule.getErrFileName())) {
						throw new Exception("Error file name must be an expression");
					}

				errFileName		= ExpressionUtils.convertToString(ctx.ExpressionParser.eval(ctx.ImportRule.getErrFileName(), ctx.Dic));
				} catch (Exception ex) {
					logger.warn("Error building error file name from expression: ", ex);
				}
			}

			// Ensure the error extension
			if (!errFileName.toLowerCase().endsWith(extension)) {
				errFileName				+= extension;
			}

			// Get error file object
			File errFile				= new File(file.getParentFile(), errFileName);

			// An existing error file is not replaced; a timestamp in the pattern yyyyMMddHHmmss is
			// put before the first dot, so "a.xml.err" becomes "a_<timestamp>.xml.err".
			if (errFile.isFile()) {
				// In case the error file exists, rename to append date and time
				SimpleDateFormat sdf	= new SimpleDateFormat("yyyyMMddHHmmss");
				String baseName			= errFile.getName();
				Date dat				= new Date();
				String ext				= "";

				if (baseName.contains(".")) {
					ext					= baseName.substring(baseName.indexOf("."));
					baseName			= baseName.substring(0, baseName.indexOf("."));
				}

				baseName				= baseName + "_" + sdf.format(dat);
				baseName				= baseName + ext;
				errFile					= new File(errFile.getParentFile(), baseName);
			}

			if (logger.isInfoEnabled()) {
				logger.info("Renaming file " + file.getName() + " -->  " + errFile.getName());
			}

			// The return value of renameTo is not checked, and the handle keeps the original File
			// object.
			file.renameTo(errFile);

			String oldLogFileName			= file.getName() + ".log";
			// Every ".err" is removed from the error name. Plain "a.xml.err" gives "a.xml.log",
			// which equals the old name, so nothing is recorded. A timestamped or expression-built
			// name gives a different log name for renameLogFile to use.
			String newLogFileName			= errFile.getName().replace(".err", "") + ".log";

			if (!oldLogFileName.equalsIgnoreCase(newLogFileName)) {
				this.oldLogFile			= new File(file.getParent(), oldLogFileName);
				this.newLogFile			= new File(file.getParent(), newLogFileName);
			}
		} else if (ctx != null) {
			XMLImportAutomationRule rule = ctx.AutomationRule;
		}
	}

	/**
	 * Execute the log file rename action by checking if an old and a new log file is present.
	 * Both log files are present when in case of an error, the name of the file is different from the
	 * expected error name (see {@link #executeErrorAction()}).
	 *
	 */
	public void renameLogFile() {
		// Acts only when executeErrorAction recorded two different names and the old log file
		// exists.
		if (this.oldLogFile != null && this.newLogFile != null && this.oldLogFile.isFile()) {
			logger.info("Renaming log file " + oldLogFile.getName() + " --> " + newLogFile.getName());
			this.oldLogFile.renameTo(newLogFile);
		}
	}

	public String getPath() {
		if (file != null) {
			return file.getPath();
		}

		// With no file, this is the explicit name, or null if none was set.
		return getName();
	}

	public File getFile() {
		return file;
	}
	public void setFile(File file){
		this.file	= file;
	}
	public XMLMetaDocument[] getMetaDocument(){
		return metaDocument;
	}
	public void setMetaDocument(XMLMetaDocument[] metaDocument){
		this.metaDocument	= metaDocument;
	}
	public String getName(){
		// An explicitly set name takes precedence over the file's own name.
		String ret			= this.name;
		if (ret==null&&this.file!=null)
			ret				= this.file.getName();
		return ret;
	}
	public void setName(String name){
		this.name			= name;
	}
	public void setContext(XMLImportContext ctx) {
		this.ctx			= ctx;
	}

	public Exception getException(){
		return exception;
	}

	public void setException(Exception exception){
		this.exception		= exception;
	}

	public Error getError(){
		return error;
	}

	public void setError(Error error){
		this.error			= error;
	}

	public boolean hasErrorException() {
		// Either a stored Error or a stored Exception counts as failed.
		if (error == null && exception == null) {
			return false;
		}
		return true;
	}

	public String getObjectId(){
		return this.objectId;
	}

	public void setObjectId(String objectId){
		this.objectId		= objectId;
	}

	public String getWorkflowId(){
		return this.workflowId;
	}

	public void setWorkflowId(String workflowId){
		this.workflowId			= workflowId;
	}

	public boolean isWorkflow(){
		// An empty workflow ID counts as no workflow.
		if (this.workflowId!=null&&this.workflowId.length()>0) {
			return true;
		}
		return false;
	}

	public XMLVariableCollection getVariables(){
		return variables;
	}

	public void setVariables(XMLVariableCollection variables){
		this.variables		= variables;
	}

}
