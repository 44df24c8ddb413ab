/*
 * Finds repository objects or workflows and hands each one to a configurable sub-action as a
 * synthetic XML import file handle, working in batches. The ids come from one of three sources:
 * the import directory's id queue, a registered function that returns an id list, or a paged IX
 * search. A registry of ObjectIDMarker entries, obtained from the import directory, records failed
 * ids. A failed id is skipped until its retry interval passes, and once it has failed more times
 * than allowed, an error action (move or keyword update) is applied.
 */
package eu.fenvatia.ftp4elo.activeimport.automationservice;

import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.FindWorkflowInfo;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;
import de.elo.ix.client.WFDiagram;
import de.elo.ix.client.WFDiagramZ;
import de.elo.ix.client.WFTypeC;
import de.elo.utils.net.RemoteException;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.IXActionBase;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.RepositoryBasedAction;
import eu.fenvatia.ftp4elo.activeimport.SearchQuery;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportAction;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportFileHandle;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportRuleDefinition;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLVariableCollection;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.MDC;
import org.w3c.dom.Element;

@RepositoryBasedAction
public class AutomationServiceAction extends IXActionBase {
	
	
	/**
	 * Failure record for one id. RetryCount starts at -1, so the first failure raises it to 0.
	 */
	public static class ObjectIDMarker {
		public String ObjectID;
		public int RetryCount = -1;
		public long LastTryTime;
		public String ObjectType;
	}
	
	/**
	 * Failure markers keyed by the workflow GUID for workflows and by the object id or GUID for
	 * everything else.
	 */
	public static class ObjectIDRegistry {
		public HashMap<String, ObjectIDMarker> ErrorIDList = new HashMap<String, ObjectIDMarker>();
	}

	
	private boolean executeWorkflow(SearchQuery searchInfo, ImportDir importDir, ImportAction action)
	{
		boolean ret = false;
		
		FindWorkflowInfo fwi = new FindWorkflowInfo();
		fwi.setName(searchInfo.getName());
		fwi.setTemplateId(searchInfo.getWorkflowTemplateId());
		fwi.setType(WFTypeC.ACTIVE);

		return ret;
	}
	
	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		
		initLogger(importDir);
		MDC.put("ImportDir.AliasName", importDir.getAlias());
		MDC.put("ImportDir.Path", importDir.getPath());
		
		if (logger.isDebugEnabled()) {
			logger.debug("AutomationServiceAction::execute() entering");
		}

		boolean ret = true;
		
		// The defaults are a 600 second retry interval, a maxRetries of -1 and the error action
		// NoAction. With -1, the check RetryCount > maxRetries already holds after the first
		// failure (0 > -1), so the error action runs at once unless it is NoAction.
		int retryTimeSeconds = super.getInteger(action, "retrytimeseconds", 10*60);
		int maxRetries = super.getInteger(action, "maxretries", -1);
		String errorAction = super.getString(action, "erroraction", "NoAction");
		String errorTarget = super.getString(action, "errortarget", null);
		String subActionClass = super.getString(action, "subactionclass", "eu.fenvatia.ftp4elo.activeimport.xml.XMLImportAction");

		FindResult fr = null;
		IXConnection ixConnection = null;

		// The registry is tied to this action through the import directory's tag and may be null,
		// so every use below checks for null.
		ObjectIDRegistry registry = (ObjectIDRegistry)importDir.registerTag("AutomationServiceObjectIDRegistry", action, ObjectIDRegistry.class);
		
		try {
			// The sub-action class is loaded by name and needs a no-argument constructor and
			// ActionBase as a supertype. Only an XMLImportAction receives the generated handles.
			Class<?> clazz = Class.forName(subActionClass);
			ActionBase xmlImportAction = (ActionBase)clazz.newInstance();
			ELOIXWrapper ixWrapper = super.getIxWrapper(importDir);
			ixConnection = ixWrapper.getIx();
			XPath xPath = XPathFactory.newInstance().newXPath();
			// Both elements are looked up as children of the action element. The variables element
			// is optional, but a missing searchquery aborts the run through the outer catch.
			Element searchQueryElement = (Element)xPath.compile("searchquery").evaluate(action.getActionElement(), XPathConstants.NODE);
			Element variablesElement = (Element)xPath.compile("variables").evaluate(action.getActionElement(), XPathConstants.NODE);
			XMLVariableCollection variables = new XMLVariableCollection();
			
			if(variablesElement!=null)
				XMLImportRuleDefinition.parseVariables(variablesElement, variables);
			
			if(searchQueryElement==null)
				throw new Exception("Cannot find search query element with xpath " + xPath.getClass().toString());
			
			if(logger.isInfoEnabled()) {
				logger.info("XPath := " + xPath.getClass().toString());
			}
			
			SearchQuery sq = SearchQuery.fromParameters(searchQueryElement);
			Object fi = null;
			String[] fixedIdList = null;
			int findStep = 10;
			SordZ sordZ = new SordZ(33L);
			int totalIndex = 0;

			// A non-empty id queue takes precedence over any search, and fr then stays null for
			// the whole run.
			if(importDir.getIdQueue().size()>0){
				fixedIdList = importDir.getIdList();
			} else {
				if (logger.isInfoEnabled()) {
					logger.info("AutomationService checking for new documents (" + sq.toString() + ") ...");
				}

				// The registered-function path returns ids directly, so no IX search handle is
				// opened for it.
				if(sq.getRemoteFunction()!=null && sq.getRemoteFunction().equalsIgnoreCase("RF_SWXTools_OSGI_findSords")) {
					
					ExpressionDictionary dic = new ExpressionDictionary();
					
					// Evaluate expression values in the criteria before sending them to the registered function
					for(Map.Entry<String, Object[]> criterion : sq.getCriteria().entrySet() ) {
						// Each criterion value is converted to a string, and any value that is an
						// expression is evaluated with an empty dictionary. The converted array
						// then replaces the original value under the same key.
						if (criterion.getValue() == null) {
							continue;
						}
						ArrayList<Object> compiledValues = new ArrayList<>();
						for (Object currentValue : criterion.getValue()) {
							String val = currentValue.toString();
							if(ExpressionParser.isExpression(val)) {
								val = ExpressionParser.EvalAsString(val, dic);
							}
							compiledValues.add(val);
						}
						sq.getCriteria().put(criterion.getKey(), compiledValues.toArray());
					}
					
					String jsonData = sq.toJson();
				
					String simpleListResultJson = ixConnection.ix().executeRegisteredFunctionString(sq.getRemoteFunction(), jsonData);
					SimpleListResult slr = SimpleListResult.fromJson(simpleListResultJson);
					ArrayList<String> idList = new ArrayList<String>();

					int retResults = slr.getResult().size();
					
					// A result entry can be a map, whose "objid" value is converted to an int and
					// dropped if it cannot be converted, or any other value, which is taken as its
					// string form.
					for (Object obj : slr.getResult()) {
						if(obj instanceof Map) {
							Map<String, Object> map = (Map<String, Object>)obj;
							if(map.containsKey("objid")) {
								Integer objId = ExpressionUtils.convertToInt(map.get("objid"));
								if(objId != null) {	
									idList.add(Integer.toString(objId));
								}
							}
						} else {
							idList.add(obj.toString());
						}
					}
					
					// A non-OK response code is only logged, and any ids collected from the result
					// are still processed.
					if(slr.getCode() != ResponseCode.OK) {
						if(logger.isErrorEnabled()) {
							logger.error("Registered Function result code " + slr.getCode());
							logger.error("Exception-Details: " + slr.getExceptionText());
						}
					} else {
						if(logger.isInfoEnabled()) {
							logger.info("Response code OK. Got " + idList.size() + " results [" + retResults + "]");
						}
					}
					
					fixedIdList = idList.toArray(new String[0]);

				} else {
					// The search object is either a FindInfo (objects) or a FindWorkflowInfo
					// (workflows). Only the first page of findStep entries is fetched here.
					fi = sq.getFindInfo();
					
					if (fi instanceof FindInfo) {
						fr = ixConnection.ix().findFirstSords((FindInfo)fi, findStep, sordZ);
					} else {
						fr = ixConnection.ix().findFirstWorkflows((FindWorkflowInfo)fi, findStep, new WFDiagramZ(524293L));
					}
				}
			}
			
			
			do 
			{
				Object[] sourceList = null;
				
				if(fixedIdList != null){
					sourceList = fixedIdList;
				} else {
					if (fi instanceof FindInfo) {
						sourceList = fr.getSords();
					} else {
						sourceList = fr.getWorkflows();
					}
				}

				// When the find result carries plain ids, they replace the sord or workflow list
				// for this batch.
				if((fr!=null) && (fr.getIds() != null) && (fr.getIds().length>0) ){
					sourceList = fr.getIds();		
				}

				if (sourceList != null) 
				{
					ArrayList<XMLImportFileHandle> handleList = new ArrayList<XMLImportFileHandle>();
					for (Object srcObject : sourceList) 
					{
						String id = null;
						String workflowId = null;
						String objectId = null;
						String type = null;
						
						// Plain strings and Sords are treated as objects, with the same value for
						// id and objectId. Any other entry is cast to WFDiagram: its GUID becomes
						// both id and workflowId, and its objId becomes objectId. An entry of
						// another type raises ClassCastException, which ends the run with false.
						if (srcObject instanceof String) {
							id = (String)srcObject;
							objectId = id;
							type = "object";
						} else if(srcObject instanceof Sord) {
							id = ((Sord)srcObject).getGuid();
							objectId = id;
							type = "object";
						} else {
							WFDiagram diag = (WFDiagram)srcObject;
							id = diag.getGuid();
							objectId = diag.getObjId();
							workflowId = id;
							type = "workflow";
						}
						
						ObjectIDMarker marker = null;
						
						// Skip objects whose last failed attempt lies within the retry interval
						if(registry != null && registry.ErrorIDList.containsKey(id)) {
							marker = registry.ErrorIDList.get(id);
							// Example: with a 600 second interval, an id that failed at time T is
							// skipped until T + 600000 ms.
							if((marker.LastTryTime +  retryTimeSeconds * 1000) > System.currentTimeMillis()) {
								continue;
							}
						}
						
						if (logger.isInfoEnabled()) {
							logger.info("Automating " + type + " with id " + id + " through XML importer...");
						}
						XMLMetaDocument metaDoc = new XMLMetaDocument();
						XMLImportFileHandle handle = new XMLImportFileHandle();
						// The file name "Document$<id>.xml" only serves as a handle name and key.
						// No file is read here.
						metaDoc.setFile(new File("Document$" + id +".xml"));
						handle.setFile(metaDoc.getFile());
						handle.setMetaDocument(new XMLMetaDocument[]{metaDoc});
						handle.setName(metaDoc.getFile().getName());
						handle.setObjectId(objectId);
						handle.setWorkflowId(workflowId);
						handle.setVariables(variables);
						handleList.add(handle);
					}
					
					// The sub-action runs once per batch with all of that batch's handles.
					if(handleList.size()>0) {
						if(xmlImportAction instanceof XMLImportAction) {
							((XMLImportAction)xmlImportAction).setImportFileHandles(handleList.toArray(new XMLImportFileHandle[0]));
						}
						if(sharedLogger) {
							xmlImportAction.setLogger(logger);
						}
						xmlImportAction.execute(importDir, action);
						
						for(XMLImportFileHandle handle : handleList) {
							ObjectIDMarker marker = null;
							
							// This key matches the id used by the skip check above: the GUID for
							// workflows, and the object id or GUID for objects.
							String id = handle.getWorkflowId() != null ? handle.getWorkflowId() : handle.getObjectId();
							
							if(registry != null && registry.ErrorIDList.containsKey(id)) {
								marker = registry.ErrorIDList.get(id);
							}

							if(handle.hasErrorException())	{
								ret = false;
								if(marker == null) {
									marker = new ObjectIDMarker();
									if(registry != null) {
										registry.ErrorIDList.put(id, marker);
									}
								}

								marker.ObjectID = id;
								// Example with maxretries 2: successive failures raise RetryCount
								// to 0, 1, 2 and 3, and the error action first runs on the fourth
								// failure. The marker stays in the registry, so each later failure
								// repeats the action.
								marker.RetryCount++;
								marker.LastTryTime = System.currentTimeMillis();
								
								if(!errorAction.equalsIgnoreCase("NoAction") && marker.RetryCount > maxRetries) {
									if(logger.isErrorEnabled()) {
										logger.error("Maximum retry count reached for " + (handle.isWorkflow() ? "workflow" : "object") + " " + id + " --> " + marker.RetryCount);
									}
									if(errorTarget==null || errorTarget.length() == 0) {
										if(logger.isErrorEnabled()) {
											logger.error("No error target parameter specified");
										}
										// Skips only the error action for this handle. The
										// remaining handles are still evaluated.
										continue;
									}
									if(errorAction.equalsIgnoreCase("Move")) {
										try {
											// The error target is resolved to a Sord, and the
											// failed handle's objectId is moved under it (for
											// workflows, the diagram's object id). A failed move
											// is logged and does not stop the batch.
											Sord targetSord = ixWrapper.getIx().ix().checkoutSord(errorTarget, SordC.mbOnlyId, LockC.NO);
											ixWrapper.moveObject(handle.getObjectId(), targetSord.getGuid());
										} catch(Exception ex) {
											if(logger.isErrorEnabled()) {
												logger.error("Error moving object " + id + " to " + errorTarget + ": " , ex);
											}
										}
									} else if(errorAction.equalsIgnoreCase("UpdateKeys")) {
										// The error target is expected as "name=value|name=value".
										// A part without "=" throws
										// ArrayIndexOutOfBoundsException, which aborts the whole
										// run through the outer catch.
										String[] parts = errorTarget.split("\\|");
										String[] keyNames = new String[parts.length];
										String[] keyValues = new String[parts.length];

										for(int i=0;i<parts.length;i++) {
											String[] keyPair = parts[i].split("=",2);
											keyNames[i] = keyPair[0];
											keyValues[i] = keyPair[1];
										}
										ixWrapper.setKeywordingFormElements(handle.getObjectId(), keyNames, keyValues);
									}
								}
							} else {
								// A success after earlier failures removes the marker, so a later
								// failure starts counting from scratch.
								if(marker != null && registry != null) {
									registry.ErrorIDList.remove(id);
								}
							}
						}
					}
					
					// Skipped ids are counted as well, because totalIndex is the start offset for
					// the next search page.
					totalIndex += sourceList.length;
				}
				
				if(fixedIdList != null) {
					// In queue mode the list is read again on every pass, and the loop runs until
					// getIdList returns no entries.
					fixedIdList = importDir.getIdList();
					if(fixedIdList.length==0){
						if (totalIndex == 0) {
							if (logger.isDebugEnabled()) {
								logger.debug("No objects found for automation task.");
							}
						}
						break;
					}
				} else {
					// In search mode the loop stops when the server reports no further results.
					if (!fr.isMoreResults()) {
						if (totalIndex == 0) {
							if (logger.isDebugEnabled()) {
								logger.debug("No objects found for automation task.");
							}
						}
						break;
					}

				}

				if (fi instanceof FindInfo) {
					// Fetches the next page of findStep entries from offset totalIndex within the
					// same search.
					fr = ixConnection.ix().findNextSords(fr.getSearchId(), totalIndex, findStep, sordZ);
				} else if(fi instanceof FindWorkflowInfo){
					fr = ixConnection.ix().findNextWorkflows(fr.getSearchId(), totalIndex, findStep);
				}

				
			} while ( true);
			
		} catch (Exception ex) {
			// Any exception, including one from the sub-action call or the error handling, ends
			// the run with false. Batches already processed are not undone.
			if(logger.isErrorEnabled()) {
				logger.error("Error while execution automation service action: ", ex);
			}
			return false;
		} finally {
			// The server-side search is closed whenever a find result exists, including after an
			// exception. A RemoteException from closing is ignored.
			if (fr != null && ixConnection != null) {
				try {
					ixConnection.ix().findClose(fr.getSearchId());
				} catch (RemoteException ex) {
					;
				}
			}			
		}
		
		return ret;
	}
}
