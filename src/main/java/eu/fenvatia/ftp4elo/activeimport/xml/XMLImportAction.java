package eu.fenvatia.ftp4elo.activeimport.xml;

import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskC;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.DocMaskZ;
import de.elo.ix.client.DocVersion;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.KeyValue;
import de.elo.ix.client.LockC;
import de.elo.ix.client.LockZ;
import de.elo.ix.client.MapData;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.utils.ISODate;

import eu.fenvatia.elo.easyapi.ELOArcPathCompiler;
import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXExpressionParser;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.ELOJdbcBase;
import eu.fenvatia.elo.easyapi.ELOSord;
import eu.fenvatia.elo.easyapi.ELOSordAspectSearch;
import eu.fenvatia.elo.easyapi.ELOStoreDocumentParameters;
import eu.fenvatia.elo.easyapi.ELOStructureElement;
import eu.fenvatia.elo.easyapi.ELOStructureElementContext;
import eu.fenvatia.elo.easyapi.ELOStructureElementHandler;
import eu.fenvatia.elo.easyapi.ELOStructureGenerator;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.ELOFtpIXConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.FileLockChecker;
import eu.fenvatia.ftp4elo.activeimport.FileSorter;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.csv.CSVImportAction;
import eu.fenvatia.ftp4elo.activeimport.csv.CSVImportSettings;
import eu.fenvatia.ftp4elo.activeimport.xml.convert.StreamReaderHandle;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationGraph;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationItem;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationObject;
import eu.fenvatia.ftp4elo.log.BufferedMDCAppender;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionSplitResult;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.util.TextUtils;
import org.slf4j.MDC;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Per-run settings (prepared file handles, input files, simulation flag) live in fields that are
 * set before execute. Prepared handles win over inputFiles, and inputFiles wins over scanning the
 * import directory.
 */
@FileBasedAction
public class XMLImportAction extends ActionBase
{
	public void test()
	{		
	}
	
    public ArrayList<File> getInputFiles()
	{
		return inputFiles;
	}

	/**
	 * When set and no file handles are given, executeInternal imports exactly these files instead
	 * of listing the directory; they are still sorted by last-modified time first.
	 */
	public void setInputFiles(ArrayList<File> inputFiles)
	{
		this.inputFiles = inputFiles;
	}
	
	public boolean isSimulationMode()
	{
		return simulationMode;
	}

	/**
	 * In simulation mode processSingleEntry gives every context a SimulationGraph, error actions
	 * on the file handles are not run, Errors are rethrown instead of counted, and each graph is
	 * saved as "<metafile>.simfile".
	 */
	public void setSimulationMode(boolean simulationMode)
	{
		this.simulationMode = simulationMode;
	}
	
	public File getOutputDir()
	{
		return outputDir;
	}

	public void setOutputDir(File outputDir)
	{
		this.outputDir = outputDir;
	}
	
	

	public XMLImportFileHandle[] getImportFileHandles()
	{
		return importFileHandles;
	}

	/**
	 * Handles set here are used as given: no directory scan, no sorting, and a handle that already
	 * carries meta documents skips loading and transformation entirely.
	 */
	public void setImportFileHandles(XMLImportFileHandle[] importFileHandles)
	{
		this.importFileHandles = importFileHandles;
	}



	public XMLImportAction()
	{
  	}
	

	private ELOIXConfig dedicatedConfig;
	public XMLImportAction(ELOIXConfig ixConfig)
	{
		dedicatedConfig=ixConfig;
	}

	/**
	 * ixWrapperMap is static, so this logs out the sessions of all instances of this class, not
	 * only the ones this instance opened. A failing logout is swallowed so the remaining wrappers
	 * are still logged out, and the map is cleared in any case.
	 */
	public void destroy()
	{
		ELOIXWrapper[] arr = ixWrapperMap.values().toArray(new ELOIXWrapper[0]);
		for (ELOIXWrapper ixWrapper : arr)
		{
			try
			{
				ixWrapper.logout();
			}
			catch (Exception ex)
			{
				ex.toString();
			}
		}
		ixWrapperMap.clear();
	}
	
    /**
     * Command-line simulation run. /i adds an input file and may repeat, /o sets the output dir,
     * /d and /a are zero-based indexes of the import dir and of its action in the config, and /c
     * is the config dir. A missing /d or /a makes Integer.parseInt fail on null, which ends with
     * exit code 1000; an Error ends with 1001 and success with 0.
     */
    public static void main(String[] args)
    {	
    	XMLImportAction action = null;
    	boolean isVerbose = false; 
    	for (int i=0; i < args.length; i++)
		{
			if (args[i].compareToIgnoreCase("/v") == 0)
			{
				isVerbose = false;
				break;
			}
		}
    	try
    	{
    		
    		System.out.println("Starting XMLImportAction simulation.");
	    	boolean simulate = true;
	    	ArrayList<File> inputFiles = new ArrayList<File>();
	    	File outputFile = null;
	    	String importDirNr = null;
	    	String importActionNr = null;
	    	File confDir = null;
	    	for (int i=0; i < args.length; i++)
			{
				String param = args[i];
				// Every '-' in the argument becomes '/', so "-i" works like "/i"; values after a
				// switch are read raw from args and are not touched.
				param = param.replace("-", "/");
				if (param.compareToIgnoreCase("/i") == 0)
				{
					i++;
					param = args[i];
					inputFiles.add(new File(param));
					System.out.println("Input-File: " + param);
				}
				else if (param.compareToIgnoreCase("/o") == 0)
				{
					i++;
					param = args[i];
					outputFile = new File(param);
				}
				else if (param.compareToIgnoreCase("/d") == 0)
				{
					i++;
					param = args[i];
					importDirNr = param;
				}
				else if (param.compareToIgnoreCase("/a") == 0)
				{
					i++;
					param = args[i];
					importActionNr = param;
				}
				else if (param.compareToIgnoreCase("/c") == 0)
				{
					i++;
					param = args[i];
					confDir = new File(param);
				}
			}
	    	// Without /c the config dir is "<catalina.home>/res/conf"; an unset or empty
	    	// catalina.home property stops the run with an exception.
	    	if (confDir == null)
	    	{
	    		String catalinaHome = System.getProperty("catalina.home", "");
	    		if (catalinaHome == null || catalinaHome.compareToIgnoreCase("") == 0)
	    		{
	    			throw new Exception("No home directory specified. Specify catalina.home");
	    		}
	    		// Quotes are turned into spaces and then trimmed, so a quoted property value such
	    		// as "\"C:\\tc\"" becomes C:\tc.
	    		catalinaHome = catalinaHome.replace('"', ' ').trim();
	    		confDir = new File(catalinaHome, "res/conf");
	    	}
	    	// catalina.config names the config file inside confDir and defaults to server.xml; a
	    	// missing file throws before anything is loaded.
	    	String config = System.getProperty("catalina.config", "server.xml");
	    	File fConf = new File(confDir, config);
	    	if (!fConf.isFile())
	    	{
	            throw new FileNotFoundException("Cannot find config file " + fConf.getPath());
	    	}
	    	System.out.println("Conf-File: " + fConf.toString());
			// ConfigDir must be set before loading, because getImportRuleDefinition resolves rule
			// files relative to it.
			ELOFtpGlobals.ConfigDir = confDir;
	        ELOFtpConfig elofc = ELOFtpConfig.fromXmlFile(fConf);
	        ImportDir id = elofc.importdirs().get(Integer.parseInt(importDirNr));
	        ImportAction ia = id.actions().get(Integer.parseInt(importActionNr));
	        action = new XMLImportAction();
	        action.setInputFiles(inputFiles);
	        action.setSimulationMode(simulate);
	        action.setOutputDir(outputFile);
	        action.execute(id, ia);	
	        System.exit(0);
    	}
    	catch (Exception ex)
    	{
    		System.err.println(ex.toString());
    		System.exit(1000);
    	}
    	catch (Error err)
    	{
    		System.err.println(err.toString());
    		System.exit(1001);
    	}
    	finally
    	{
    		if (action != null)
    		{
    			try
				{
					action.destroy();
				}
				catch (Exception e)
				{
					e.hashCode();
				}
    		}
    	}
    }
	
	/**
	 * Writes name, description, GUID, dates and type onto ctx.Sord. The short name starts as the
	 * primary key value, is replaced by the meta document's short name, or failing that by the
	 * Sord's existing name, and the rule's ShortName overrides all of these. An empty final value
	 * leaves the Sord's name untouched. errorSource follows the field being worked on, so the
	 * wrapped exception names the failing part.
	 */
	protected void transferBasicKeywording(XMLImportContext ctx) throws Exception
	{
		String errorSource = null;
		try
		{
			String shortName = ctx.PrimaryKeyVal;
			if (ctx.MetaDocument.getShortName() != null && ctx.MetaDocument.getShortName().length() > 0)
			{
				shortName = ctx.MetaDocument.getShortName();
			}
			else if (ctx.Sord.getName() != null && ctx.Sord.getName().length() > 0)
			{
				shortName = ctx.Sord.getName();
			}
			String memo = null;
			String guid = null;
			// With IgnoreDocGuid the meta document's GUID is never applied, so the Sord keeps the
			// GUID it already has.
			if (!ctx.IgnoreDocGuid)
				guid = ctx.MetaDocument.getGuid();

			
			
			// A plain (non-expression) ShortName names a meta mapping destination; its value is
			// the one processMetaMappings stored under "[destination]" in Dic.
			if (ctx.ImportRule.getShortName().length() > 0)
			{
				errorSource = "ShortName";
				if (ELOIXExpressionParser.isExpression(ctx.ImportRule.getShortName()))
					shortName = ExpressionUtils.convertToString(evalExpression(ctx.ImportRule.getShortName(), ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument));
				else
					shortName = ExpressionUtils.convertToString(ctx.Dic.get("[" + ctx.ImportRule.getShortName() + "]"));
			}
			if (!ExpressionUtils.isEmptyString(ctx.ImportRule.getMemo()))
			{
				errorSource = "Memo";
				if (ELOIXExpressionParser.isExpression(ctx.ImportRule.getMemo()))
					memo = ExpressionUtils.convertToString(evalExpression(ctx.ImportRule.getMemo(), ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument, "\r\n",""));
				else
					memo = ExpressionUtils.convertToString(ctx.Dic.get("[" + ctx.ImportRule.getMemo() + "]"));
			}
			// An external date in the meta document wins over the rule's XDate expression. The
			// expression result is cast to Date, so a rule expression returning anything else
			// throws and is reported with source XDate.
			if (ctx.MetaDocument.getExternalDate() != null && ctx.MetaDocument.getExternalDate().length() > 0)
			{
				errorSource = "XDate";
				ctx.XDate = ISODate.toDate(ctx.MetaDocument.getExternalDate(), TimeZone.getDefault());
			}
			else if (ctx.ImportRule.getXDate().length() > 0)
			{
				errorSource = "XDate";
				ctx.XDate = (Date)ctx.ExpressionParser.eval(ctx.ImportRule.getXDate(), ctx.Dic);
			}
			// ctx.XDate may already hold the existing object's date from getSord, so an update
			// writes that date back when neither the meta document nor the rule supplies one.
			if (ctx.XDate != null)
			{
				errorSource = "XDate";
				ctx.Sord.setXDateIso(ISODate.parseDate(ctx.XDate, TimeZone.getDefault()));
			}
			// The expiry date comes only from the rule, never from the meta document; like XDate,
			// the expression must yield a java.util.Date.
			if (ctx.ImportRule.getExpiryDate().length() > 0)
			{
				errorSource = "ExpiryDate";
				ctx.ExpiryDate = (Date)ctx.ExpressionParser.eval(ctx.ImportRule.getExpiryDate(), ctx.Dic);
			}
			if (ctx.ExpiryDate != null)
			{
				errorSource = "ExpiryDate";
				ctx.Sord.setDelDateIso(ISODate.parseDate(ctx.ExpiryDate, TimeZone.getDefault()));
			}
			if (ctx.MetaDocument.getInsertDate() != null && ctx.MetaDocument.getInsertDate().length() > 0)
			{
				errorSource = "IDate";
				ctx.IDate = ISODate.toDate(ctx.MetaDocument.getInsertDate(), TimeZone.getDefault());
			}
			else if (ctx.ImportRule.getIDate().length() > 0)
			{
				errorSource = "IDate";
				ctx.IDate = (Date)ctx.ExpressionParser.eval(ctx.ImportRule.getIDate(), ctx.Dic);
			}
			if (ctx.IDate != null)
			{
				errorSource = "IDate";
				ctx.Sord.setIDateIso(ISODate.parseDate(ctx.IDate, TimeZone.getDefault()));
			}
			// Name, description and GUID are only written when non-empty, so an empty evaluation
			// keeps the current Sord values instead of clearing them.
			if (!ExpressionUtils.isEmptyString(shortName))
				ctx.Sord.setName(shortName);
			if (!ExpressionUtils.isEmptyString(memo))
				ctx.Sord.setDesc(memo);
			if (!ExpressionUtils.isEmptyString(guid))
				ctx.Sord.setGuid(guid);
			// Publishing the resolved dates as {$XDate} and {$IDate} lets expressions evaluated in
			// later steps (structures, workflows, exports) use them.
			if (ctx.XDate != null)
				ctx.Dic.put("{$XDate}", ctx.XDate);
			if (ctx.IDate != null)
				ctx.Dic.put("{$IDate}", ctx.IDate);

			
			// ObjectType may be an expression or a literal; either way convertToInt turns it into
			// the Sord type number.
			if (ctx.ImportRule.getObjectType() != null && ctx.ImportRule.getObjectType().length() > 0)
			{
				errorSource = "ObjectType";
				if (ExpressionParser.isExpression(ctx.ImportRule.getObjectType()))
				{
					ctx.Sord.setType(ExpressionUtils.convertToInt(ctx.ExpressionParser.eval(ctx.ImportRule.getObjectType(), ctx.Dic)));
				}
				else
				{
					ctx.Sord.setType(ExpressionUtils.convertToInt(ctx.ImportRule.getObjectType()));
				}
			}
		}
		catch (Exception ex)
		{
			throw new Exception("Error transferring basic keywording. Error source := " + errorSource + ": ", ex);
		}
	}
	
	
	/**
	 * Writes ctx.MapVals into the object's map in the "objekte" domain. A new document is first
	 * re-read by DocumentGuid so that sord.getId(), used as the map object id below, refers to the
	 * stored object. For existing objects the map is checked out with a lock and its items are
	 * reused by case-insensitive key match. The items passed to checkinMap are exactly one per
	 * entry of alIndexes, so existing entries not named there are not sent. A failing checkinMap
	 * is logged, not thrown.
	 */
	protected void transferMapData(XMLImportContext ctx, ArrayList<XMLIndex> alIndexes, Sord sord, DocMask docMask) throws IndexKeysNotFoundException, RemoteException
	{
		if (logger.isInfoEnabled()) logger.info("Transferring map data (" + alIndexes.size() + " items) ...");
		if (ctx.NewDocument && !ctx.hasSimGraph())
			sord = ctx.IXWrapper.getIx().ix().checkoutSord(ctx.DocumentGuid, SordC.mbLean, LockC.NO);
		
		if (ctx.hasSimGraph())
		{
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Map data");
			return;
		}
		
		// With nothing to write no map is checked out and no lock is taken.
		if (alIndexes.isEmpty()) return;
		Iterator<XMLIndex> itIdx = alIndexes.iterator();
		MapData md = new MapData();
		LockZ lockz = LockC.NO;
		if (!ctx.NewDocument)
		{
			try
			{
				lockz = LockC.YES;
				md = ctx.IXWrapper.getIx().ix().checkoutMap("objekte", sord.getGuid(), null, lockz);
			}
			catch (Exception ex)
			{
				if (logger.isInfoEnabled()) logger.info("No existing map for SORD " + ctx.DocumentGuid + ". Generating new one ...");
				ex.hashCode();
				lockz = LockC.NO;
				md.setDomainName("objekte");
				md.setGuid(ctx.DocumentGuid);
				md.setId(ctx.DocumentGuid);
				
			}
		}
		else
		{
			md.setDomainName("objekte");
			md.setGuid(ctx.DocumentGuid);
			md.setId(ctx.DocumentGuid);			
		}
		ArrayList<KeyValue> kvNewList = new ArrayList<KeyValue>();
		while (itIdx.hasNext())
		{
			XMLIndex idx = itIdx.next();
			KeyValue kv = null;
			// Reusing the existing KeyValue keeps its stored key spelling; only the value is
			// replaced.
			if (md.getItems() != null)
			{
				for (KeyValue item : md.getItems())
				{
					if (item.getKey().compareToIgnoreCase(idx.getName()) == 0)
					{
						kv = item;
						break;
					}
				}
			}
			if (kv == null)
			{
				kv = new KeyValue();
				kv.setKey(idx.getName());
			}
			kv.setValue(idx.getValue());
			kvNewList.add(kv);	
		}
		md.setItems(kvNewList.toArray(new KeyValue[0]));
		try
		{
			if (logger.isInfoEnabled()) logger.info("Checking in sord map for sord " + md.getId() + ", " + kvNewList.size() + ", " + md.getDomainName());
			// The map is addressed by the numeric Sord id as a string, not by md.getId(); lockz is
			// the same mode used at checkout.
			ctx.IXWrapper.getIx().ix().checkinMap(md.getDomainName(), Integer.toString(sord.getId()),sord.getId(), md.getItems(), lockz);
		}
		catch (Exception ex)
		{
			if (logger.isErrorEnabled()) { logger.error("Error checking in sord map " + md.getId() + ": ", ex); }
		}
	}
	
	
	
	/**
	 * Copies the mapped values onto the Sord through ELOSord, then reconciles the Sord's ObjKeys
	 * with the mask lines: each key is matched by id or name, takes the mask line's id and key
	 * name, and is kept; keys without a matching line are dropped from the Sord. ELO_FNAME and
	 * MAINSCALE are kept whatever the mask says. Script events run before and after.
	 */
	protected void transferKeywording(XMLImportContext ctx, XMLIndexCollection alIndexes, Sord sord, DocMask docMask) throws IndexKeysNotFoundException, RemoteException
	{

		String stepName = null;
		stepName = "beforeTransferKeywording";
		this.callEventMethod(ctx, stepName);
		// SkipStep is a one-shot flag a before-event script can set; clearing it here lets the
		// following steps run normally.
		if (ctx.SkipStep)
		{
			ctx.SkipStep = false;
			if (this.logger.isInfoEnabled())
				this.logger.info("Skipping transferring keywording step. SkipStep := true");
			return;
		}
		
		IndexKeysNotFoundException iknfe = new IndexKeysNotFoundException();
		
		Iterator<XMLIndex> itIdx = alIndexes.iterator();

		
		
		ELOSord eloSord = new ELOSord(sord, ctx.IXWrapper);
		while (itIdx.hasNext())
		{
			XMLIndex idx = itIdx.next();
			try
			{
				String name = idx.getName();
				// Values mapped to ELO_FNAME or MAINSCALE are not written through setMetaValue,
				// but those keys survive the reconciliation below.
				if (name.equalsIgnoreCase("ELO_FNAME") || name.equalsIgnoreCase("MAINSCALE"))
					continue;
				eloSord.setMetaValue(idx.getName(), idx.getValue());
			} catch (Exception e)
			{
				if (logger.isErrorEnabled())
					logger.error("Error setting meta key "+idx.getName()+" to value "+idx.getValue());
			}
		}
		
		
		
		ObjKey[] objKeys = sord.getObjKeys();
		ArrayList<ObjKey> alNewArray = new ArrayList<ObjKey>();
		for (int i = 0; i < objKeys.length; i++)
		{
			int keyId = objKeys[i].getId();
			String keyName = objKeys[i].getName();
			if (keyName == null)
				keyName = "";
			boolean keyFound = false;
			
			for (DocMaskLine dml : docMask.getLines())
			{
				// Match rules per mask line, in mask order: a key with id -1 matches by name, a
				// key with an empty name matches by id, otherwise ids must be equal. E.g. a key
				// {id -1, name "invoice"} and a mask line {id 7, key "INVOICE"} gives id 7 and
				// name "INVOICE" from the mask line.
				if (keyId == -1 && dml.getKey().compareToIgnoreCase(keyName) == 0)
				{
					keyFound = true;
				}
				else if (keyName.compareToIgnoreCase("") == 0 && dml.getId() == keyId)
				{
					keyFound = true;
				}
				else if (keyId == dml.getId())
					keyFound = true;

				if (keyFound)
				{
					keyId = dml.getId();
					keyName = dml.getKey();
					break;
				}
			}
			
			// 51 = ELO_FNAME, 53 = MAINSCALE
			if (keyId == 51 || keyName.compareToIgnoreCase("ELO_FNAME") == 0)
			{
				keyName = "ELO_FNAME";
				keyId = 51;
				keyFound = true;
			}
			else if (keyId == 53 || keyName.compareToIgnoreCase("MAINSCALE") == 0)
			{
				keyName = "MAINSCALE";
				keyId = 53;
				keyFound = true;
			}
			// Unmatched keys are not added to alNewArray, so they disappear from the Sord when it
			// is rewritten below.
			if (!keyFound)
			{
				if (keyId == -1 || keyName.compareToIgnoreCase("") == 0)
				{
					boolean isEmptyKeyName = keyName.compareToIgnoreCase("") == 0;
					if (isEmptyKeyName)
					{
						if (keyId >= 0 || keyId == -1)
							iknfe.getMissingKeys().add("IDX := " + keyId);
					}
					else
					{
						XMLIndex idx = alIndexes.getByName(keyName);
						boolean isLowPrio = false;
						if (idx != null && idx.getOriginalKey() != null)
						{
							isLowPrio = idx.getOriginalKey().isLowPriority();
						}
						if (isLowPrio == false)
						{
							iknfe.getMissingKeys().add("KEY := " + keyName);
						}
					}
				}
			}
			else
			{
				objKeys[i].setId(keyId);
				objKeys[i].setName(keyName);
				alNewArray.add(objKeys[i]);
			}
		}
		// The Sord keeps only the resolved keys, in their original order.
		sord.setObjKeys(alNewArray.toArray(new ObjKey[0]));
		if (this.logger.isDebugEnabled())
		{
			ObjKey[] res = sord.getObjKeys();
			for (ObjKey objKey : res)
			{
				logger.debug("Writing objKey " + objKey.getName() + " --> " + (objKey.getData() == null ? "(null)" : String.join(", ",  objKey.getData())));
			}
		}
		
		stepName = "afterTransferKeywording";
		this.callEventMethod(ctx, stepName);
	}

	
	/**
	 * Turns the multi-value form built by evalExpression (prefix "¶¶", delimiter "¶") back into an
	 * array; text without the "¶¶" prefix stays one value. E.g. "¶¶a¶b" gives [a, b], "¶¶¶x" gives
	 * [x], and "a¶b" gives [a¶b].
	 */
	private String[] eloSplitString(String idxVal)
	{
		String data[] = new String[] {idxVal};
		boolean needsSplit = false;
		if (idxVal.startsWith("¶¶"))
		{
			needsSplit = true;
			idxVal = idxVal.substring(2);
		}
		if (needsSplit)
		{
			while (idxVal.startsWith("¶"))
				idxVal = idxVal.substring(1);
			data = idxVal.split("\\¶");
		}
		return data;
	}
	
	
	
	protected ELOIXExpressionParser getIxExpressionParser(ELOIXWrapper ixWrapper, XMLImportRule rule) throws Exception
	{
		ELOIXExpressionParser ret = null;
		if (this.xmlImportEnvironment.ixExpressionParserMap.containsKey(rule))
			ret = this.xmlImportEnvironment.ixExpressionParserMap.get(rule);
		else
		{
			ret = new ELOIXExpressionParser(ixWrapper);
			StringBuilder scriptCode = new StringBuilder();
			if (rule.userscripts().size() > 0)
			{
				if (logger.isInfoEnabled()) logger.info("Parsing " + rule.userscripts().size() + " userscripts ...");
				for (XMLUserScript script : rule.userscripts())
				{
					if (script.getScriptType() != null && script.getScriptType().equalsIgnoreCase("Expression"))
					{
						if (logger.isInfoEnabled()) logger.info("Adding expression script code to expression parser ...");
						ret.addScriptCode(script.getScriptCode());
					}
					else
					{
						scriptCode.append("/* ").append(script.getName()).append(" */").append("\r\n");
						scriptCode.append(script.getScriptCode()).append("\r\n");
					}
				}
				if (scriptCode.length() > 0)
				{
					if (logger.isInfoEnabled()) logger.info("Adding event script code to expression parser ...");
					ret.addScript(scriptCode.toString());
					if (logger.isInfoEnabled()) logger.info("Script: " + ret.getScript());
				}
			}
			this.xmlImportEnvironment.ixExpressionParserMap.put(rule, ret);
		}
		return ret;
	}

	/**
	 * Static cache of logged-in wrappers keyed by repository config id, shared by every instance;
	 * destroy() logs them out and empties it.
	 */
	private static HashMap<String, ELOIXWrapper> ixWrapperMap = new HashMap<String, ELOIXWrapper>();
	
	/**
	 * Picks the repository whose alias matches case-insensitively or, with no alias given, the
	 * first configured one; an unknown alias or an empty repository list throws. Wrappers are
	 * reused per repository id and checked with checkConnection on every call.
	 */
	protected ELOIXWrapper getIxWrapper(String repositoryAliasName) throws Exception
	{
		ELOFtpIXConfig rep = null;
		
		ELOFtpIXConfig[] configs = ELOFtpConfig.getCurrentConfig().repositories().getELORepositories();
		if (repositoryAliasName != null && repositoryAliasName.length() > 0)
		{
			for (ELOFtpIXConfig ixConfig : configs)
			{
				if (ixConfig.getAliasName().compareToIgnoreCase(repositoryAliasName) == 0)
				{
					rep = ixConfig;
					break;
				}
			}
			if (rep == null)
			{
				throw new Exception("Cannot find repository with alias " + repositoryAliasName);
			}
		}
		else if (configs.length > 0)
		{
			rep = configs[0];
		}
		if (rep == null)
		{
			throw new Exception("No repository available for import dir");
		}
		ELOIXWrapper wrapper = null;
		
		// The login config is copied field by field so the wrapper gets its own application id
		// ("FTP4ELO XMLImport - #alias") while using the repository's user, password, URL,
		// language and country.
		if (ixWrapperMap.containsKey(rep.getId()) == false)
		{
			String appID = "FTP4ELO XMLImport - #" + rep.getAliasName();
        	ELOIXConfig ixConfigSrc = rep.getLoginConfig();
            ELOIXConfig ixConfigDst = new ELOIXConfig();
            ixConfigDst.setApplicationID(appID);
            ixConfigDst.setUserName(ixConfigSrc.getUserName());
            ixConfigDst.setPassword(ixConfigSrc.getPassword());
            ixConfigDst.setRepositoryUrl(ixConfigSrc.getRepositoryUrl());
            ixConfigDst.setLanguage(ixConfigSrc.getLanguage());
            ixConfigDst.setCountry(ixConfigSrc.getCountry());
            wrapper = new ELOIXWrapper(ixConfigDst);
            wrapper.checkConnection();
    		ixWrapperMap.put(rep.getId(), wrapper);
		}
		else
		{
			wrapper = ixWrapperMap.get(rep.getId());
			wrapper.checkConnection();
		}
		return wrapper;
	}
	
	/**
	 * Static lock so that looking up, checking and reloading a rule definition happen as one step
	 * across all instances.
	 */
	private static Object ruleSyncObject = new Object();
	
	/**
	 * An empty name falls back to importrules.xml, resolved inside ELOFtpGlobals.ConfigDir. A
	 * cached definition is reused until the file on disk is newer than the time recorded when it
	 * was loaded; then it is dropped and the file read again.
	 */
	protected XMLImportRuleDefinition getImportRuleDefinition(String importRulesFile) throws Exception
	{
		XMLImportRuleDefinition rdef = null;
		synchronized (ruleSyncObject)
		{
			if (importRulesFile == null || importRulesFile.length() == 0)
				importRulesFile = "importrules.xml";
			
			File ruleFile = new File(ELOFtpGlobals.ConfigDir, importRulesFile);
			
			if (this.xmlImportEnvironment.ruleDefinitionMap.containsKey(importRulesFile))
			{
				rdef = this.xmlImportEnvironment.ruleDefinitionMap.get(importRulesFile);
				if (ruleFile.lastModified() > rdef.getLastModified())
				{
					if (this.logger.isInfoEnabled()) this.logger.info("Import rule file " + importRulesFile + " is outdated");
					this.xmlImportEnvironment.ruleDefinitionMap.remove(importRulesFile, rdef);	
					rdef = null;
				}
			}
			if (rdef == null)
			{
				if (this.logger.isInfoEnabled()) this.logger.info("Reading XML import rule definition file " + importRulesFile);
				rdef = XMLImportRuleDefinition.fromXmlFile(ruleFile);
				this.xmlImportEnvironment.ruleDefinitionMap.put(importRulesFile, rdef);				
			}
		}
		return rdef;
		
	}
	
	/**
	 * A false result makes executeInternal skip the meta file, or the document, for this run.
	 */
	@Override
	public boolean checkExclusiveAccess(File file)
	{
		return FileLockChecker.checkExclusiveAccess(file);
	}	
	
	/**
	 * Array results are joined with ", " and get no prefix.
	 */
	private String evalExpression(String exp, ExpressionParser expressionParser, ExpressionDictionary dic, XMLMetaDocument metadoc) throws Exception
	{
		return evalExpression(exp, expressionParser, dic, metadoc, ", ","");
	}
	
	/**
	 * Joins the result items with arrDelimiter. arrPrefix is added only when the joined text is
	 * non-empty, does not already start with it and contains the delimiter, which marks a
	 * multi-value result. E.g. items [a, b] with "¶" and "¶¶" give "¶¶a¶b", while [a] gives just
	 * "a".
	 */
	public String evalExpression(String exp, ExpressionParser expressionParser, ExpressionDictionary dic, XMLMetaDocument metadoc, String arrDelimiter, String arrPrefix) throws Exception
	{
		EvalExpressionResult res = evalExpressionDetail(exp, expressionParser, dic, metadoc);
		String ret = ExpressionUtils.join(res.Items, arrDelimiter);
		
		if (!ExpressionUtils.isEmptyString(ret) && !ExpressionUtils.isEmptyString(arrPrefix) && !ret.startsWith(arrPrefix) && ret.contains(arrDelimiter))
		{
			ret = arrPrefix + ret;
		}
		return ret;
	}
	
	/**
	 * IsTable marks a result built row by row from a meta table, Items holds the string form, and
	 * NativeObject holds the raw parser result (for tables, the same array as Items).
	 */
	public class EvalExpressionResult
	{
		public boolean IsTable = false;
		public String[] Items = new String[0];
		public Object NativeObject = null;
		
	}
	
	/**
	 * Without a "{table::" reference the expression is evaluated once and an array result keeps
	 * its items. With one, it is evaluated per row of that meta table with the row's cells in dic,
	 * and empty results are dropped; the row values remain in dic after the call. A table missing
	 * from the meta document yields zero items rather than an error.
	 */
	public EvalExpressionResult evalExpressionDetail(String exp, ExpressionParser expressionParser, ExpressionDictionary dic, XMLMetaDocument metadoc) throws Exception
	{
		EvalExpressionResult ret = new EvalExpressionResult();
		
		if (expressionParser == null)
			throw new IllegalArgumentException("expressionParser must not be null");
		
		String tableName = null;
		
		// Only the first "{name::" occurrence selects the table; e.g. "{items::amount}" selects
		// table "items".
		Pattern pattern = Pattern.compile("\\{([A-Za-z0-9\\_]+)::");
		Matcher matcher = pattern.matcher(exp);
		boolean isTable = matcher.find();
		if (!isTable)
		{
			Object tmp = expressionParser.eval(exp, dic);
			if (tmp instanceof String[])
			{
				ret.Items = (String[])tmp;
			}
			else
			{
				ret.Items = new String[] {ExpressionUtils.convertToString(tmp)}; 
			}
			ret.NativeObject = tmp;
		}
		else
		{
			tableName = matcher.group(1);
			XMLMetaTable table = metadoc.tables().get(tableName);
			
			ArrayList<String> alItems = new ArrayList<String>();
			ArrayList<Object> alTemp = new ArrayList<Object>();
			// splitExpression separates an outer array function from the per-row inner expression;
			// rows feed the inner part, and the outer part sees all row results together as
			// {InnerValue}.
			ExpressionSplitResult res = ExpressionParser.splitExpression(exp, ExpressionParser.ARRAY_FUNCTIONS, "{InnerValue}");
			if (table != null)
			{
				for (XMLMetaTableRow row : table.rows())
				{
					for (String colName : table.fieldNames())
					{
						String fieldName = "{" + tableName + "::" + colName+"}";
						// Cells are exposed as lowercase "{table::column}" keys; a null cell
						// becomes "" so the key always exists for each row.
						fieldName = fieldName.toLowerCase();
						String fieldValue = ExpressionUtils.convertToString(row.keys().get(colName));
						if (fieldValue == null)
							fieldValue = "";
						dic.put(fieldName, fieldValue);
					}
					if (res.OuterExpression == null)
					{
						String item = ExpressionUtils.convertToString(expressionParser.eval(res.InnerExpression, dic));
						if (!ExpressionUtils.isEmptyString(item))
							alItems.add(item);	
					}
					else
					{
						Object item = expressionParser.eval(res.InnerExpression, dic);
						alTemp.add(item);
					}

				}
				// The outer expression gets a fresh dictionary holding only {InnerValue}; an array
				// result gives one item per element, anything else one item.
				if (res.OuterExpression != null)
				{
					ExpressionDictionary dic2 = new ExpressionDictionary();
					Object[] arr = alTemp.toArray(new Object[0]);
					dic2.put("{InnerValue}", arr);
					Object tmp = expressionParser.eval(res.OuterExpression, dic2);
					if (tmp instanceof Object[])
					{
						arr = (Object[])tmp;
						for (int i=0; i < arr.length; i++)
						{
							String item = ExpressionUtils.convertToString(arr[i]);
							if (!ExpressionUtils.isEmptyString(item))
								alItems.add(item);
						}
					}
					else
					{
						String item = ExpressionUtils.convertToString(tmp);
						if (!ExpressionUtils.isEmptyString(item))
							alItems.add(item);
					}
					
				}
			}
			String[] items = alItems.toArray(new String[0]);
			ret.IsTable = true;
			ret.Items = items;
			ret.NativeObject = items;
		}
		return ret;
	}
	
	
	private void callEventMethod(XMLImportContext ctx, String eventName)
	{
		this.callEventMethod(ctx, eventName, null);
	}
	
	/**
	 * Variables filtered for the event are evaluated first, so the script sees current values. A
	 * variable error is logged and the event still fires. processVariables raises its own
	 * before/after events only for a null event name, which keeps this call from recursing.
	 */
	private void callEventMethod(XMLImportContext ctx, String eventName, Object parameter)
	{
		try
		{
			this.processVariables(ctx, eventName);
		}
		catch (Exception ex)
		{
			if (this.logger.isErrorEnabled()) this.logger.error("Error while processing variables for event " + eventName + ": ", ex);
		}
		// Without a parser there is no script to call, and only the variables are processed.
		if (ctx.ExpressionParser != null)
		{
			if (parameter != null)
				ctx.ExpressionParser.callEventMethod(eventName, parameter, this.logger);
			else
				ctx.ExpressionParser.callEventMethod(eventName, null, this.logger);
		}

	}
	
	
	/**
	 * Runs the rule's workflow actions on guidObject. Each action may have a condition, template
	 * and instance names may be expressions, and an empty instance name falls back to the template
	 * name. Changes force CompileWorkflow with per-node user replacements. Started workflows are
	 * appended to ctx.WorkflowList; a failing action starts its error workflow if one is
	 * configured, and the loop continues with the next action.
	 */
	private void executeWorkflowActions(XMLImportContext ctx, String guidObject, ELOIXWrapper ixWrapper, XMLImportRule importRule, ELOIXExpressionParser expressionParser, ExpressionDictionary dic)
	{
		String stepName = null;
		stepName = "beforeExecuteWorkflowActions";
		this.callEventMethod(ctx, stepName);
		if (ctx.SkipStep)
		{
			ctx.SkipStep = false;
			if (this.logger.isInfoEnabled())
				this.logger.info("Skipping executing workflow actions step. SkipStep := true");
			return;
		}
		
		int index = 0;
		for (XMLWorkflowAction action : importRule.workflowActions())
		{
			if (logger.isInfoEnabled()) logger.info("Running workflow action #" + (index++));
			try
			{
				boolean runAction = true;
				String instanceName = action.getInstanceName();
				String templateName = action.getTemplateName();
				// A condition that evaluates false skips the action without error; one that fails
				// to evaluate throws into the error-workflow handling below.
				if (action.getCondition() != null && action.getCondition().length() > 0)
				{
					runAction = ExpressionUtils.convertToBool(expressionParser.eval(action.getCondition(), dic));
				}
				if (!runAction)
				{
					logger.info("Condition for workflow not met. Skipping ...");
					continue;
				}

				if (ELOIXExpressionParser.isExpression(instanceName))
				{
					instanceName = ExpressionUtils.convertToString(expressionParser.eval(instanceName, dic));
				}
				if (ELOIXExpressionParser.isExpression(templateName))
				{
					templateName = ExpressionUtils.convertToString(expressionParser.eval(templateName, dic));
				}
				if (ExpressionUtils.isEmptyString(instanceName))	  
					instanceName = templateName;
				
				logger.info("WF-Template: " + templateName);
				logger.info("WF-InstanceName: " + instanceName);
				logger.info("Method: " + action.getMethod());
				int workflowId = -1;
				String method = action.getMethod();
				
				boolean processDescriptions = true;
				if (true)
				{
					HashMap<Integer, Object> nodeUserReplacements = new HashMap<Integer, Object>();
					ExpressionDictionary wfDic = ctx.Dic;
					// Each change maps a node id to a user id. An unknown user (-1) is retried
					// with failUser; if that resolves only a warning is logged, if not the node is
					// collected. After all changes one exception lists every unresolved node.
					if (action.getChanges().size() > 0)
					{
						method = "CompileWorkflow";
						processDescriptions = false;
						ArrayList<String> missingUserNodes = new ArrayList<String>();
						for (XMLWorkflowChange change : action.getChanges())
						{
							String user = change.getUser();
							if (ExpressionParser.isExpression(user))
							{
								user = ExpressionUtils.convertToString(ctx.ExpressionParser.eval(user, dic));
							}
							int userId = ixWrapper.lookupUserName(user);
							if (userId == -1)
							{
								if (change.getFailUser() != null && change.getFailUser().length() > 0)
								{
									String failUser = change.getFailUser();
									if (ExpressionParser.isExpression(failUser))
									{
										failUser = ExpressionUtils.convertToString(ctx.ExpressionParser.eval(failUser, dic));
									}
									logger.info("Trying to apply fail over user " + failUser);
									userId = ixWrapper.lookupUserName(failUser);
									if (userId == -1)
									{
										logger.error("Cannot find failover user " + failUser);
									}
								}
								if (userId == -1)
								{
									missingUserNodes.add("Missing user " + user + " for node " + change.getNodeId());
								}
								else
								{
									logger.warn("Invalid user " + user + " for node " + change.getNodeId());
								}
							}
							nodeUserReplacements.put(change.getNodeId(), userId);
						}
						if (!missingUserNodes.isEmpty())
						{
							throw new Exception("Missing replacement users: " + ExpressionUtils.join(missingUserNodes.toArray(new String[0]), ", "));
						}
					}
					// The method name is compared case-insensitively; with changes present it is
					// always CompileWorkflow, which also receives the context dictionary.
					if (method.compareToIgnoreCase("StartWorkflow") == 0)
					{
						workflowId = ixWrapper.startWorkflow(guidObject, templateName, instanceName);
					}
					else if (method.compareToIgnoreCase("CompileWorkflow") == 0)
					{
						workflowId = ixWrapper.compileWorkflow(guidObject, templateName, instanceName, wfDic, nodeUserReplacements);
					}
				}
				if (action.getRightMask() != null && !action.getRightMask().isEmpty())
				{
					logger.info("Right-Mask: " + action.getRightMask());
					// RightMask holds ACL items separated by '¶' (U+00B6) and is applied to the
					// workflow id; a failure here is logged and the workflow still counts as
					// started.
					String[] itemArr = action.getRightMask().split("\u00b6");
					try
					{
						ixWrapper.setAclItems(Integer.toString(workflowId), "workflow", itemArr);
					}
					catch (Exception ex2)
					{
						logger.error("Error setting workflow rights: ", ex2);
					}
				}
				ctx.WorkflowList.add(new XMLWorkflowInstance(guidObject, workflowId, templateName, instanceName, false));
				logger.info("Workflow started with id #" + workflowId);
			}
			catch (Exception ex)
			{
				logger.error("Error running workflow action #" + index + ": ", ex);
				// The error workflow's instance name comes from ErrWorkflowName, evaluated against
				// ctx.Dic when it is an expression; an empty or failing name becomes "ERROR:
				// <template> / <object> / <time>".
				if (action.getErrWorkflowTemplateName() != null && !action.getErrWorkflowTemplateName().isEmpty())
				{
					String instanceName = action.getErrWorkflowName();
					String templateName = action.getErrWorkflowTemplateName();
					Date dat = new Date();
					if (instanceName != null && !instanceName.isEmpty())
					{
						try
						{
							if (ExpressionParser.isExpression(instanceName))
							{
								instanceName = ELOIXExpressionParser.EvalAsString(instanceName, ctx.Dic);
							}
						}
						catch (Exception ex2)
						{
							instanceName = null;
						}
					}
					if (instanceName == null || instanceName.isEmpty())
					{
						instanceName = "ERROR: " + action.getTemplateName() + " / " + guidObject + " / " + dat.toString();
					}
					try
					{
						int workflowId = ixWrapper.startWorkflow(guidObject, templateName, instanceName);
						logger.info("Started error workflow " + instanceName + " (" + templateName + ", " + workflowId + ")");
						ctx.WorkflowList.add(new XMLWorkflowInstance(guidObject, workflowId, templateName, instanceName, true));
					}
					catch (RemoteException ex2)
					{
						logger.error("Error starting err workflow " + templateName + ": ", ex);
					}
				}
			}
		}

		stepName = "afterExecuteWorkflowActions";
		this.callEventMethod(ctx, stepName);

	}
	
	/**
	 * Resolves the source dir (a relative "importdir" parameter is taken below the import dir
	 * path), imports it, then imports each subdirectory announced by a marker file
	 * "<name>.importdir" in it. E.g. marker "batch1.importdir" imports folder "batch1". A
	 * subdirectory left empty is deleted together with its marker. Only the main directory's
	 * result is returned.
	 */
	@Override
	public boolean execute(ImportDir importDir, ImportAction action)
	{
		this.initLogger(importDir);
		
		String sSourceDir = action.getString("importdir");
		File dir = new File(importDir.getPath());
		if (sSourceDir != null && sSourceDir.length() > 0)
		{
			File fSourceDir = new File(sSourceDir);
			if (fSourceDir.isAbsolute() == false)
				dir = new File(dir, sSourceDir);
			if (this.logger.isInfoEnabled()) this.logger.info("XMLImportAction-ImportDir: " + dir.getPath());
		}
		boolean ret = this.executeInternal(importDir, action, dir);
		

		String importDirSuffix = ".importdir";
		File[] addDirs = dir.listFiles(new ExtensionFilter("*" + importDirSuffix, true));
		if (addDirs != null && addDirs.length > 0)
		{
			for (File adSigFile : addDirs)
			{
				String dirName = adSigFile.getName();
				dirName = dirName.substring(0, dirName.length() - importDirSuffix.length());
				File ad = new File(adSigFile.getParentFile(), dirName);
				if (ad.isDirectory())
				{
					this.executeInternal(importDir, action, ad);
					// Deleting the marker only after the folder is empty keeps a partly processed
					// folder announced for the next run.
					if (ad.listFiles().length == 0)
					{
						ad.delete();
						adSigFile.delete();
					}
				}
			}

		}
		
		return ret;
	}
	
	/**
	 * "importrulesfile" may list several rule files separated by ';', and the directory is
	 * processed once per file in that order; the last run's result is returned. An empty setting
	 * gives one run with "", which getImportRuleDefinition turns into importrules.xml.
	 */
	private boolean executeInternal(ImportDir importDir, ImportAction action, File dir)
	{
		boolean ret = true;
		String importRulesFile = action.getString("importrulesfile", "");
		String[] files = importRulesFile.split(";");
		for (int i=0; i < files.length; i++)
		{
			ret = executeInternal(importDir, action, dir, files[i]);
		}
		return ret;
	}
	
	/**
	 * Handles one rule file for one directory: loads the rule definition and IX wrapper, reads the
	 * action parameters, builds the file handle list, prepares the archive directory, then
	 * processes every meta file. Per meta file, each meta document is matched to a rule, processed
	 * by processSingleEntry, and its files are deleted or archived. Errors of one file are logged
	 * and counted on importDir without stopping the loop; errors before the loop are only logged.
	 */
	private boolean executeInternal(ImportDir importDir, ImportAction action, File dir, String importRulesFile)
	{
		boolean ret = true;
		
		// The environment comes from importDir.registerTag under "XMLImportEnvironment" for this
		// action; its maps are the caches used by getImportRuleDefinition and
		// getIxExpressionParser.
		this.xmlImportEnvironment = (XMLImportEnvironment)importDir.registerTag("XMLImportEnvironment", action, XMLImportEnvironment.class);
		
		
		try
		{
			String repositoryId = "";
			if (importDir.getRepositoryId() != null)
				repositoryId = importDir.getRepositoryId();
			XMLImportRuleDefinition rdef = this.getImportRuleDefinition(importRulesFile);
			ELOIXWrapper wrapper = this.getIxWrapper(repositoryId);
			
			String xslStylesheet = action.getString("xslstylesheet");
			String metaFormatId = action.getString("metaformatid");
			String extensions = action.getString("extensions");
			String dataServiceURL = action.getString("dataserviceurl");
			String archiveDir = action.getString("archivedir");
			String archiveSubDir = action.getString("archivesubdir");
			super.getBool(action, "splitxmlfiles", false);
			
			// One session per expression parser, and so per rule, for the duration of this call;
			// the first document of a rule creates it and triggers sessionStart.
			HashMap<ELOIXExpressionParser, XMLImportSession> sessions = new HashMap<ELOIXExpressionParser, XMLImportSession>();
			
			// A non-blank archivedir switches every removal of processed files from deleting to
			// moving; operation is only used in log and error texts.
			boolean isArchive = archiveDir != null && archiveDir.trim().length() > 0;			
			String operation = isArchive ? "Archiving" : "Deleting";
			File archiveDirFile = isArchive ? new File(archiveDir) : null;
			boolean keepLogFiles = super.getBool(action, "keeplogfiles", false);
			boolean keepDocFiles = super.getBool(action, "keepdocfiles", false);
			boolean ignoreDocGuid = super.getBool(action, "ignoredocguid", false);
			// maxfileage is in seconds; 0 disables the cutoff after which discoverFiles treats
			// missing files as permanent.
			Integer maxFileAge = super.getInteger(action, "maxfileage", 0);
			
			if (keepDocFiles && this.logger.isInfoEnabled())
				this.logger.info("Keep-Doc Flag is enabled for XML importer action. No doc files will be deleted");
			
			if (ignoreDocGuid && this.logger.isInfoEnabled())
				this.logger.info("Ignore Doc Guid is enabled. GUID provided through meta documents will be ignored");

			
			
			// The action right before this one in the import dir; if its "extensions" parameter is
			// "?", it is re-run below once per document file with "?<filename>".
			int actionIndex = importDir.actions().indexOf(action);
			ImportAction prevAction = null;
			if (actionIndex > 0)
			{
			    prevAction = importDir.actions().get(actionIndex-1);
			}
			
			boolean isXslStylesheet = xslStylesheet != null && xslStylesheet.length() != 0;
			boolean isMetaFormat = metaFormatId != null && metaFormatId.length() != 0;
			
			XMLMetaDocumentFormat metaFormat = null;			
			if (isMetaFormat)
			{
				// The format registry is loaded from the current config file on first use and kept
				// in the field for later runs.
				if (this.formatRegistry == null)
				{
					this.formatRegistry = new XMLMetaDocumentFormatRegistry(ELOFtpConfig.getCurrentConfig().getXmlFile());
				}
				metaFormat = this.formatRegistry.getFormats().getById(metaFormatId);
				if (metaFormat == null)
				{
					throw new Exception("Invalid meta format id " + metaFormatId);
				}
			}
			
			if (extensions == null || extensions.length() == 0)
			{
				if (logger.isInfoEnabled()) logger.info("Using default extension *.xml");
				extensions = "*.xml";
			}
			else
			{
				if (logger.isInfoEnabled()) logger.info("Using extensions from config: " + extensions);
			}
            
			// Prepared handles win; otherwise handles are built from inputFiles or from a
			// directory scan.
			XMLImportFileHandle[] fileArray = this.importFileHandles;
			
			if (fileArray == null)
			{
				File[] tmpFileArray = null;
				if (this.inputFiles == null)
				{
					long timePassed = System.currentTimeMillis();

					ArrayList<File> list = new ArrayList<File>();
					// The scan stops as soon as the list holds more than maxFiles entries, so one
					// run picks at most maxFiles + 1 files and the rest stay in the directory.
					int maxFiles = 40000;
					boolean useNewAPI = true;
					if (useNewAPI)
					{
						ExtensionFilter filter = new ExtensionFilter(extensions, true);
						try (
							DirectoryStream<Path> stream = Files.newDirectoryStream(dir.toPath()))
						{
							for (Path path : stream)
							{
	
								if (Files.isDirectory(path) == false)
								{
									File f = path.toFile();
	                                // This branch picks the files of the configured extensions,
	                                // ignoring case, as the listFiles branch does.
	                                if (filter.accept(null, f.getName()))
	                                {
	                                    list.add(f);
	                                }
									if (list.size() > maxFiles)
									{
										break;
									}
								}
							}
						}
					}
					else
					{
						File[] tmp = dir.listFiles(new ExtensionFilter(extensions, true));
						list.addAll( Arrays.asList(tmp));
					}
					if (list.size() > 0)
					{
						timePassed = System.currentTimeMillis() - timePassed;
						if (this.logger.isInfoEnabled())
						{
							this.logger.info("Collecting " + list.size() + " input files from " + dir.getPath() + " took me " + timePassed + " msecs (NIO := " + useNewAPI + ", MaxFiles := " + maxFiles + ")");
						}
					}
					tmpFileArray = list.toArray(new File[0]);
				}
				else
				{
					tmpFileArray = inputFiles.toArray(new File[0]);
				}   
				
				// Files are ordered by last-modified time via FileSorter before being wrapped in
				// handles, so processing follows that order.
				FileSorter.sortByLastModified(tmpFileArray);
				fileArray = new XMLImportFileHandle[tmpFileArray.length];
				for (int i=0; i < tmpFileArray.length; i++)
				{
					fileArray[i] = new XMLImportFileHandle();
					fileArray[i].setFile(tmpFileArray[i]);
				}
			}
			if (fileArray != null && fileArray.length > 0)
			{
				// A relative archive dir is resolved against the directory being processed, not
				// against the working directory.
				if (archiveDirFile != null && !archiveDirFile.isAbsolute())
				{
					archiveDirFile = new File(dir.getPath(), archiveDir);
				}
				if (archiveDirFile != null)
				{
					if (archiveSubDir != null)
					{
						// Placeholders #yyyy, #MM, #dd, #HH, #mm, #ss, #ms and #guid are replaced
						// with the current time and a random UUID; one-digit values get a leading
						// zero (a month of 3 becomes "03", 45 ms stays "45"). The subdirectory is
						// computed once per call, so every file of this run lands in the same
						// folder.
						if (ExpressionParser.isExpression(archiveSubDir) == false)
						{
							Date now = new Date();
							GregorianCalendar gcal = new GregorianCalendar();
							gcal.setTime(now);
							
							String[] placeHolders = {"yyyy", "MM", "dd", "HH", "mm", "ss", "ms", "guid"};
							String[] values = {
								Integer.toString(gcal.get(GregorianCalendar.YEAR)),
								Integer.toString(gcal.get(GregorianCalendar.MONTH)+1),
								Integer.toString(gcal.get(GregorianCalendar.DAY_OF_MONTH)),
								Integer.toString(gcal.get(GregorianCalendar.HOUR_OF_DAY)),
								Integer.toString(gcal.get(GregorianCalendar.MINUTE)),
								Integer.toString(gcal.get(GregorianCalendar.SECOND)),
								Integer.toString(gcal.get(GregorianCalendar.MILLISECOND)),
								UUID.randomUUID().toString()
							};
							for (int i=0; i < placeHolders.length; i++)
							{
								if (values[i].length() == 1)
								{
									values[i] = "0" + values[i];
								}
								archiveSubDir = archiveSubDir.replace("#" + placeHolders[i], values[i]);
							}
						}
						else
						{
							// An expression subdirectory is evaluated with an empty dictionary, so
							// it can use functions but no document values.
							archiveSubDir = ExpressionParser.EvalAsString(archiveSubDir, new ExpressionDictionary());
						}
						archiveDirFile = new File(archiveDirFile, archiveSubDir);
					}
					// Failing to create the archive dir throws to the outer catch, so no file of
					// this run is processed.
					if (!archiveDirFile.isDirectory())
					{
						if (!archiveDirFile.mkdirs())
						{
							throw new Exception("Cannot create archive directory " + archiveDirFile.toString());
						}
					}
					if (this.logger.isInfoEnabled()) this.logger.info("Setting archive directory to " + archiveDirFile.toString());
				}
			}
			
			boolean isOk = true;

			for (XMLImportFileHandle xmlFile : fileArray)
			{
                // MDC values tag every log line of this file with the import dir alias and path.
                MDC.put("ImportDir.AliasName", importDir.getAlias());
                MDC.put("ImportDir.Path", dir.getPath());
                BufferedMDCAppender mdcAppender = null;
                
                XMLImportContext ctx = null;
                isOk = true;
				try
				{
					XMLMetaDocument[] docArray = xmlFile.getMetaDocument();
					if (docArray == null)
					{
						try
						{
							if (this.logger.isInfoEnabled()) this.logger.info("Processing meta document " + xmlFile.getName());
                            // Each meta file gets its own buffered log; the finally block below
                            // decides whether it is kept, renamed or deleted.
                            mdcAppender = new BufferedMDCAppender(xmlFile.getFile());
                            mdcAppender.appendToRoot();
                            
                            
                            
							// A meta file that is still locked is skipped silently: no error count
							// and no error action, and its log is normally discarded in the
							// finally block.
							if (!this.checkExclusiveAccess(xmlFile.getFile()))
							{
								continue;
							}
							InputStream xmlStream = null;
							
							// The XSL file is resolved next to the rule definition file; the
							// transformed output is parsed from memory instead of the original
							// file.
							if (isXslStylesheet)
							{
								if (this.logger.isInfoEnabled()) this.logger.info("Transforming XML document through XSL stylesheet " + xslStylesheet);
								File xslFile = new File(rdef.getFile().getParentFile(), xslStylesheet);
								ByteArrayOutputStream bos = null;
								try
								{
									bos = XMLTransform.transform(xslFile, xmlFile.getFile());	
									xmlStream = new ByteArrayInputStream(bos.toByteArray());		
								}
								finally
								{
									if (bos != null)
									{
										bos.close();
									}
								}
							}
							else if (isMetaFormat)
							{
								IMetaFileReaderHandle handle;
								// Meta format conversion tries an XML reader first and falls back
								// to a stream reader when the file does not open as XML.
								try
								{
									handle = XMLReaderHandle.fromFile(xmlFile.getFile());
								}
								catch (Exception ex)
								{
									handle = StreamReaderHandle.fromFile(xmlFile.getFile());								
								}
								docArray = metaFormat.convert(handle);
							}
							else
							{
								xmlStream = new FileInputStream(xmlFile.getFile());
							}
							if (xmlStream != null)
							{
								try
								{
									docArray = XMLMetaDocument.fromXmlFile(xmlFile.getFile(), xmlStream);	
								}
								finally
								{
									xmlStream.close();
								}
							}
						}
						catch (Exception ex)
						{
							// A file that cannot be loaded gets its error action (skipped in
							// simulation), is counted as an error, and the loop moves on to the
							// next file.
							if (this.log.isErrorEnabled()) this.log.error("Error loading meta document: " + xmlFile.getName(), ex);
							try
							{
								if (!this.simulationMode) xmlFile.executeErrorAction();
							}
							catch (Exception exx) {}
							importDir.incErrorCount(); 
							continue;
						}
					}
					
					// For a meta file with documents A (createLinks), B and C (createLinks), each
					// later document is appended to the lists of earlier keys, giving A -> [B, C]
					// and C -> []; the links are created after all documents of the file are done.
					Map<String, ArrayList<String>> hmLinkMap = new HashMap<String, ArrayList<String>>();
                    ArrayList<String> alDocumentIds = new ArrayList<String>();
                    boolean writeTermFile = false;
                    
					for (XMLMetaDocument metadoc : docArray)
					{
                        // With a previous action whose extensions is "?", that action is run on a
                        // clone once per document file, restricted to "?<filename>", before this
                        // document is imported.
                        if (prevAction != null && prevAction.parameters().containsKey("extensions"))
                        {
                            if ( prevAction.parameters().get("extensions").compareToIgnoreCase("?") == 0)
                            {
                                ImportAction cloneAction = prevAction.clone();
                                if (metadoc.getDocFile() != null)
                                {
                                    for (int docFileIdx=0; docFileIdx < metadoc.getDocFile().length; docFileIdx++)
                                    {
                                        File docFile = metadoc.getDocFile()[docFileIdx];
                                        cloneAction.parameters().put("extensions", "?" + docFile.getName());
                                        cloneAction.getInstance().execute(importDir, cloneAction);
                                    }
                                }
                            }
                        }
						
					    if (metadoc.isDirect() == false)
    					{
                            boolean csvOnly = false;
                            
                            String checkOutId = null;
                            // A meta file named "document$<id>.<ext>" targets an existing object:
                            // <id> is used as object id, or, with a leading 'D', as a document id
                            // resolved to its object id. E.g. "document$D123.xml" checks out
                            // document 123 and uses its Sord id.
                            if (metadoc.getFile().getName().toLowerCase().startsWith("document$"))
                            {
                                checkOutId = metadoc.getFile().getName();
                                checkOutId = checkOutId.substring(checkOutId.indexOf("$") + 1);
                                checkOutId = checkOutId.substring(0, checkOutId.indexOf("."));
                                if (this.log.isInfoEnabled())
                                {
                                    this.log.info("Found document with $ --> " + checkOutId);
                                }
                                if (checkOutId.toUpperCase().startsWith("D"))
                                {
                                    String documentId = checkOutId.substring(1);
                                    EditInfo einfoDoc = wrapper.getIx().ix().checkoutDoc(null, documentId, EditInfoC.mbOnlyId, LockC.NO);
                                    String objId = Integer.toString(einfoDoc.getSord().getId());
                                    if (this.log.isInfoEnabled()) this.log.info("Using document checkout id " + documentId + " --> " + objId);
                                    checkOutId = Integer.toString(einfoDoc.getSord().getId());
                                }
                                else
                                {
                                    if (this.log.isInfoEnabled()) this.log.info("Using object checkout id " + checkOutId);
                                }
                            }
                            
							// Each meta document starts from a fresh dictionary; ctx.Dic below is
							// a clone of it.
							ExpressionDictionary dic = new ExpressionDictionary();
							dic.put("{$MetaFileName}", xmlFile.getName());
							dic.put("{$MetaFileName.FullPath}", xmlFile.getPath());
							dic.put("{$FullText}", metadoc.getFullText());
							

                            boolean ignoreHandle = false;
                            ArrayList<File[]> arrCheck = new ArrayList<File[]>();
                            arrCheck.add(metadoc.getDocFile());
                            arrCheck.add(metadoc.getSigFile());
                            HashMap<String, File[]> checkFilesDic = new HashMap<String, File[]>();
                            checkFilesDic.put("document file", metadoc.getDocFile());
                            checkFilesDic.put("signature file", metadoc.getSigFile());
                            // Document and signature files must exist and allow exclusive access.
                            // A locked one skips the document this run. A missing one skips it as
                            // well, unless the meta document targets an existing object
                            // (checkOutId) or its file name starts with CSVONLY_, which marks the
                            // import as csvOnly.
                            for (Map.Entry<String, File[]> entry : checkFilesDic.entrySet())
                            {
                                if (entry.getValue() == null)
                                    continue;
                                for (File checkFile : entry.getValue())
                                {
                                    if (checkFile != null && checkFile.isFile())
                                    {
                                        if (!checkExclusiveAccess(checkFile))
                                        {
                                            if (logger.isInfoEnabled()) logger.info(entry.getKey() + " " + checkFile.getName() + " not fully transferred (no exclusive access, or no rights) --> skipping");
                                            ignoreHandle = true;
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        if (checkOutId == null && metadoc.getFile().getName().toUpperCase().startsWith("CSVONLY_") == false)
                                        {
                                            if (logger.isInfoEnabled()) logger.info("Missing " + entry.getKey() + " for metadata xml --> skipping document");
                                            if (logger.isInfoEnabled()) logger.info("Missing file: " + checkFile.getPath());
                                            ignoreHandle = true;
                                            break;
                                        }
                                        else if (checkOutId != null)
                                        {
                                        }
                                        else
                                        {
                                            csvOnly = true;
                                        }
                                    }
                                }
                            }
        					
							
							if (metadoc.getDocFile() != null && metadoc.getDocFile().length > 0)
							{
								File docFile = metadoc.getDocFile()[0];
								dic.put("{$DocFileName}", docFile.getName());
								dic.put("{$DocFileName.FullPath}", docFile.getPath());
							}
							// Meta data keys are exposed as "{key}" and CSV data as
							// "{CSV:lowercasekey}", both before rule matching, so rules can match
							// on them.
							if (!ignoreHandle)
							{
								Set keyNameSet = metadoc.metadata().keySet();
								Iterator itKey = keyNameSet.iterator();
								while (itKey.hasNext())
								{
									String keyName = (String)itKey.next();
									Object keyVal = metadoc.metadata().get(keyName);
									dic.put("{" + keyName + "}", keyVal);
								}
								keyNameSet = metadoc.getCsvdata().keySet();
								itKey = keyNameSet.iterator();
								while (itKey.hasNext())
								{
									String keyName = (String)itKey.next();
									String keyVal = (String)metadoc.getCsvdata().get(keyName);
									dic.put("{CSV:" + keyName.toLowerCase() + "}", keyVal);
								}
                                
                                
                                // Every getter of the target Sord is exposed as
                                // "{$CheckOutSord.<Property>}", e.g. getName() as
                                // {$CheckOutSord.Name}; getters that throw or return null are
                                // skipped.
                                if (rdef.hasCheckoutSordFields() && checkOutId != null)
                                {
                                    if (this.logger.isInfoEnabled()) this.logger.info("Getting checkout object information for object " + checkOutId + " match rule...");
                                    Sord sord = wrapper.getIx().ix().checkoutSord(checkOutId, SordC.mbLean, LockC.NO);
                                    
                                    for (Method m : sord.getClass().getMethods())
                                    {
                                        if (m.getName().startsWith("get"))
                                        {
                                            String propName = m.getName().substring(3);
                                            String varName = "{$CheckOutSord." + propName + "}";
                                            try
                                            {
                                                Object val = m.invoke(sord);
                                                if (val != null)
                                                    dic.put(varName, val);
                                            }
                                            catch (Exception ex)
                                            {
                                            }
                                        }
                                    }                                    
                                    
                                }                                
                                
								// A meta document with no matching rule is passed over without
								// error.
								XMLImportRule importRule = rdef.matchrule(metadoc, dic);
								if (importRule != null)
								{
									ELOIXExpressionParser expressionParser = getIxExpressionParser(wrapper, importRule);
									
									XMLImportSession session = null;
									boolean newSession = false;
									if (sessions.containsKey(expressionParser) == false)
									{
										session = new XMLImportSession();
										newSession = true;
										sessions.put(expressionParser, session);
									}
									else
									{
										session = sessions.get(expressionParser);
									}
									if (importRule.isWriteTerminationFile())
									{
										writeTermFile = true;
									}
									ctx = new XMLImportContext();

									xmlFile.setContext(ctx);
									ctx.ExpressionParser = expressionParser;
									// ctx.Dic is a clone, so values added while processing this
									// document do not leak into the next meta document of the same
									// file; business object values are therefore written to both
									// dictionaries.
									ctx.Dic = (ExpressionDictionary)dic.clone();
									ctx.MetaDocument = metadoc;
									ctx.DataServiceURL = dataServiceURL;
									ctx.CheckoutID = checkOutId;
									ctx.IXWrapper = wrapper;
									ctx.Dir = dir;
									ctx.ImportRule = importRule;
									ctx.ImportDir = importDir;
									ctx.CSVOnly = csvOnly;
									ctx.ImportFileHandle = xmlFile;
									ctx.IgnoreDocGuid = ignoreDocGuid;
                                    ctx.MaxFileAge = maxFileAge;
									
									if (ctx.CheckoutID == null)
									{
										if (importRule.getPrimaryKey() != null && importRule.getPrimaryKey().equalsIgnoreCase("$objectid"))
										{
										}
									}
										
									// Each property with an import mapping becomes
									// "{BusinessObject.Property}": an expression is evaluated
									// against dic, anything else is taken literally.
									if (importRule.getBusinessObjectMappingID() != null)
									{
										BusinessObjectMapping bom = importRule.businessObjectMappings().getById(importRule.getBusinessObjectMappingID());
										BusinessObject bo = importRule.businessObjects().getById(bom.getObjectID());
										for (BusinessObjectPropertyMapping prop : bom.getPropertyMappings())
										{
											BusinessObjectProperty p = bo.getProperties().getById(prop.getPropertyID());
											if (prop.getImportMapping() != null && prop.getImportMapping().length() > 0)
											{
												String keyName = "{" + bo.getName() + "." + p.getName() + "}";
												String keyExp = prop.getImportMapping();
												Object keyValue;
												if (ExpressionParser.isExpression(keyExp))
												{
													keyValue = expressionParser.eval(keyExp, dic);
												}
												else
												{
													keyValue = keyExp;
												}
												dic.put(keyName, keyValue);
												ctx.Dic.put(keyName, keyValue);
											}
										}
										ctx.BusinessObjectMapping = bom;
									}
									
									if (logger.isInfoEnabled()) logger.info("Setting script variables (ctx/session) for expression parser ...");
									// The parser is shared by all documents of a rule, so ctx and
									// session are rebound for each document before any event runs.
									ctx.ExpressionParser.setScriptVariable("ctx", ctx);
									ctx.ExpressionParser.setScriptVariable("session", session);
									
									if (ctx.ExpressionParser.getScript() != null)
									{
										if (newSession)
										{
											String stepName = "sessionStart";
											callEventMethod(ctx, stepName);
										}
									}
									else
									{
										if (logger.isInfoEnabled()) logger.info("IXExpression parser does not have an event script ...");
									}
									
									this.processSingleEntry(ctx);
									
									
                                    // Links, ids and file removal only happen for a real,
                                    // non-skipped import; discoverFiles signals a postponed
                                    // document by throwing, which bypasses this block.
                                    if (ctx.SimulationMode == false && ctx.SkipDocument == false)
                                    {
										if (ctx.DocumentGuid != null && ctx.DocumentGuid.length() > 0)
										{
											// The current document is appended to the link list of
											// every earlier document that asked for links; itself
											// is never a target of its own list.
											Set<String> ks = hmLinkMap.keySet();
											Iterator<String> it = ks.iterator();
											while (it.hasNext())
											{
												String compDocId = it.next();
												if (compDocId.compareToIgnoreCase(ctx.DocumentGuid) == 0)
													continue;
												ArrayList<String> alLinks = hmLinkMap.get(compDocId);
												if (!alLinks.contains(ctx.DocumentGuid))
													alLinks.add(ctx.DocumentGuid);
											}
											
											if (importRule.isCreateLinks())
											{
												if (!hmLinkMap.containsKey(ctx.DocumentGuid))
												{
													hmLinkMap.put(ctx.DocumentGuid, new ArrayList<String>());
												}
											}
											alDocumentIds.add(ctx.DocumentGuid);
											xmlFile.setObjectId(ctx.DocumentGuid);
											// The handle keeps the id of the last non-error
											// workflow started for this document.
											for (XMLWorkflowInstance wf : ctx.WorkflowList)
												if (!wf.isErrorWorkflow()) xmlFile.setWorkflowId(Integer.toString(wf.getWorkflowId()));
										}

                                        if (logger.isInfoEnabled()) logger.info(operation + " meta document (" + metadoc.getFile().getName() + ") / files");
                                        boolean deletionErrors = false;
                                        // Document, signature, preview and attachment files are
                                        // deleted or archived unless keepdocfiles is set; an
                                        // existing archive file of the same name is overwritten
                                        // with a warning.
                                        if (keepDocFiles == false)
                                        {
                                            for (File[] arr : new File[][] {metadoc.getDocFile(), metadoc.getSigFile(), metadoc.getPreviewFile(), metadoc.getAttFile()})
                                            {
                                                if (arr == null)
                                                    continue;
                                                for (File file : arr)
                                                {
                                                    if (file != null && file.isFile())
                                                    {
                                                        try
                                                        {
                                                            if (!isArchive)
                                                            {
                                                                Files.delete(file.toPath());
                                                            }
                                                            else
                                                            {
                                                                File archiveDirTargetFile = new File(archiveDirFile, file.getName());
                                                                if (archiveDirTargetFile.isFile())
                                                                {
                                                                    if (this.logger.isWarnEnabled()) this.logger.warn("Archive file is being overwritten: " + archiveDirTargetFile.toString());
                                                                }
                                                                Files.move(file.toPath(), archiveDirTargetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                                            }
                                                        }
                                                        catch (Exception ex)
                                                        {
                                                            if (logger.isErrorEnabled()) logger.error("Cannot " + (!isArchive ? "delete" : "move") + " the document file " + file.getName() + ": ", ex);
                                                            deletionErrors = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            if (this.logger.isDebugEnabled())
                                                this.logger.debug("Keep-Doc Files flag is enabled for the XML-Importer action");
                                        }

										// The meta file is only removed once all its document
										// files were; otherwise the exception below sends the
										// whole meta file through the error path.
										if (!deletionErrors)
										{
											if (metadoc.getFile().isFile())
											{
												try
												{
													if (isArchive)
													{
														File archiveDirTargetFile = new File(archiveDirFile, metadoc.getFile().getName());
														if (archiveDirTargetFile.isFile())
														{
															if (this.logger.isWarnEnabled()) this.logger.warn("Meta file is being overwritten: " + archiveDirTargetFile.toString());
														}
														Files.move(metadoc.getFile().toPath(), archiveDirTargetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
													}
													else
													{
														Files.delete(metadoc.getFile().toPath());
													}
												}
												catch (Exception ex)
												{
													deletionErrors = true;
													if (logger.isErrorEnabled()) logger.error("Cannot " + operation + " the meta file " + metadoc.getFile().getName());
												}
											}
										}

                                        if (deletionErrors)
                                        {
                                            throw new Exception("Error while " + operation.toLowerCase() + " meta/document files for meta doc " + metadoc.getFile().getName() + ".");
                                        }
                                    }                                    
									
									ctx.close();
								}
							}
							else
								continue;
							
						}
						else
						{
							this.processDirectMetaDocument(metadoc, wrapper);
						}
					}
					
					// "<metafile>.term" lists the GUID of each document imported from this file,
					// one per CRLF line, when any matched rule asks for it.
					if (writeTermFile)
					{
						File termFileName = new File(xmlFile.getPath() + ".term");
						FileWriter writer = new FileWriter(termFileName);
						for (String docId : alDocumentIds)
							writer.write(docId + "\r\n");
						writer.close();
					}
					
					// Links are created per meta file, after all its documents; a failing link is
					// logged and does not fail the file.
					Iterator<String> it = hmLinkMap.keySet().iterator();
					while (it.hasNext())
					{
						String[] targetIds = null;
						String documentId = it.next();
						ArrayList<String> alIds = hmLinkMap.get(documentId);
						
						if (this.logger.isInfoEnabled()) this.logger.info("Try setting up links for document " + documentId + "...");
						targetIds = alIds.toArray(new String[0]);
						try
						{
							if (ctx.SimulationMode == false)
							{
								wrapper.addLink(documentId, targetIds);
							}
						}
						catch (Exception ex)
						{
							this.logger.error("Error setting up links for document " + documentId + ": ", ex);
						}
					}					
					
										
					
					// Counted once per meta file, however many documents it holds.
					importDir.incImportCount();
				}
				catch (Exception ex)
				{
                    // Temporary XMLImportActionExceptions, such as discoverFiles postponing a
                    // document, are logged as warnings and skip the error action below; they still
                    // count as errors.
                    boolean isTemporary = false;
                    XMLImportActionException importEx = null;
                    if (ex instanceof XMLImportActionException)
                    {
                        importEx = (XMLImportActionException)ex;
                        isTemporary = importEx.isTemporary();
                    }
                    if (isTemporary == false)
                    {
                        if (this.logger.isErrorEnabled()) this.logger.error("XMLImportAction::execute() error occured: ", ex);
                    }
                    else
                    {
                        if (this.logger.isWarnEnabled()) this.logger.warn("XMLImportAction::execute() temporary error occured: ", ex);
                    }
					// Missing target keys are listed so the rule or mask configuration can be
					// corrected.
					if (ex instanceof IndexKeysNotFoundException)
					{
						IndexKeysNotFoundException knfe = (IndexKeysNotFoundException)ex;
						if (this.logger.isErrorEnabled())
						{
							this.logger.error("Target keys not found " + ExpressionUtils.join(knfe.getMissingKeys(), ","));
							this.logger.error("Please check upon your configuration");
						}
					}
					// An existing object checked out with a lock in getSord is unlocked, so a
					// failed import does not leave the lock behind.
					if (ctx != null && ctx.IsObjectLocked)
					{
						try
						{
							ctx.IXWrapper.getIx().ix().checkinSord(ctx.Sord, SordC.mbOnlyUnlock, LockC.YES);
							if (this.logger.isInfoEnabled()) this.logger.info("Unlocked checked out object " + ctx.Sord.getId());
						}
						catch (Exception eUnlock)
						{
							if (this.logger.isErrorEnabled()) this.logger.error("Error unlocking checked out object " + ctx.Sord.getId() + " --> " + eUnlock.getMessage());
						}
					}
                    if (!this.simulationMode && !isTemporary)
                    {
	                    xmlFile.executeErrorAction(); 
                    }
					isOk = false;
					xmlFile.setException(ex);
					importDir.incErrorCount();
				}
				catch (Error err)
				{
					if (this.logger.isErrorEnabled()) this.logger.error("XMLImportAction::execute() SEVERE error occured");
					if (this.logger.isErrorEnabled()) this.logger.error("Stack trace: ", err);
					// Outside simulation an Error is handled like a failed file; in simulation it
					// propagates to main, which exits with 1001.
					if (this.simulationMode == false)
					{
						xmlFile.executeErrorAction();		
						isOk = false;
						xmlFile.setError(err);
						importDir.incErrorCount();	
					}
					else
						throw err;
				}
				finally
				{
				    if (ctx != null)
				        ctx.close();
				    if (mdcAppender != null)
				    {
				        mdcAppender.close();
				        // The per-file log is kept (renamed through the handle) when the file
				        // failed or in simulation, kept unchanged with keeplogfiles, and deleted
				        // otherwise.
				        if ((!isOk) || this.simulationMode || keepLogFiles)
				        {
				            if (keepLogFiles == false)
				                xmlFile.renameLogFile();
				        }
				        else if (mdcAppender.getLogFile().isFile())
				        {
				            mdcAppender.getLogFile().delete();
				        }
				    }
                    // The simulation graph of the last processed document is written to
                    // "<metafile>.simfile".
                    if (ctx != null && ctx.SimulationGraph != null && xmlFile.getFile() != null)
					{
                    	File simFile = new File(xmlFile.getFile().getPath() + ".simfile");
						ctx.SimulationGraph.saveTo(simFile);
					}
				}
			}
		}
		catch (Exception ex)
		{
			if (this.logger.isErrorEnabled()) this.logger.error("XMLImportAction::execute() handle array error occured", ex);
		}
		return ret;	
	}	
	
	/**
	 * Step order matters. getSord chooses the mask and object and exposes existing values, data
	 * services and variables fill Dic, meta and map mappings read Dic, transferKeywording writes
	 * the Sord, and discoverFiles may throw to postpone. A primary key hit then switches to the
	 * existing object and repeats getSord and both keyword transfers before structures, commit and
	 * map data. Database exports run before the commit when a checkout id is known and after it
	 * otherwise, so a document id is available either way.
	 */
	public void processSingleEntry(XMLImportContext ctx) throws Exception
	{		
		// Simulation is switched on per context here, so every later step can test
		// ctx.hasSimGraph().
		if (this.simulationMode)
		{
			ctx.SimulationGraph = new SimulationGraph();
			ctx.SimulationMode = true;
		}
		callEventMethod(ctx, "processSingleEntry");
		this.getSord(ctx);
		this.processDataServiceSettings(ctx);
		this.processVariables(ctx, null);
		this.processMetaMappings(ctx);

		this.processMapDataMappings(ctx);

		this.transferKeywording(ctx, ctx.IndexVals, ctx.Sord, ctx.DocMask);
		this.discoverFiles(ctx);

		// With CalcMetaMD5, a stored object of the same mask whose MD5 field holds this meta
		// document's MD5 makes it a duplicate: meta and document files are deleted and nothing is
		// stored.
		if (ctx.ImportRule.getCalcMetaMD5())
		{
			if (ctx.MetaDocument.calcMD5().length() > 0)
			{
				ctx.MetaMD5 = ctx.MetaDocument.calcMD5();
				String docId = ctx.IXWrapper.findFirstSord(ctx.ImportRule.getMetaMD5FieldName(),ctx.MetaMD5, ctx.MaskName);
				if (docId.compareTo("") != 0)
				{
					if (this.logger.isInfoEnabled())
					{
						this.logger.info("Document with this MD5 sum already present. Discard.");
						this.logger.info("MD5: " + ctx.MetaMD5);
						this.logger.info("ID: " + docId);
					}

					ctx.MetaDocument.getFile().delete();

					for (int y = 0; y<ctx.MetaDocument.getDocFile().length; y++)
					{
					File Docfile = ctx.MetaDocument.getDocFile()[y];
					Docfile.delete();
					}
					return;
				}
			}
		}


		// SkipDocument set by an event script ends processing here, before any keywording is
		// written to the repository.
		if (ctx.SkipDocument)
		{
			return;
		}

		this.transferBasicKeywording(ctx);
		String primaryKey = ctx.ImportRule.getPrimaryKey();
		boolean hasPrimaryKey = false;
		if (primaryKey != null && primaryKey.length() > 0)
		{
			hasPrimaryKey = true;
			ArrayList<String> listPrimaryKeyValues = new ArrayList<String>();
			ArrayList<String> listPrimaryKeyNames = new ArrayList<String>();
			// PrimaryKey lists key names separated by '¶'; "$shortname" uses the Sord name. With
			// [INVOICE]=4711 and [VENDOR]=77, "INVOICE¶VENDOR" gives PrimaryKeyVal "4711//77". A
			// key without a value is kept as null and logged.
			String[] keyNames = primaryKey.split("\u00b6");
			for (int i = 0; i < keyNames.length; i++)
			{
				String primaryValue = null;
				if (keyNames[i].equalsIgnoreCase("$shortname"))
				{
					ctx.PrimaryKeyShortName = ctx.Sord.getName();
				}
				else
				{
					String keyName = keyNames[i];
					// A three-part name "A.B.C" is read from Dic as [A.C] and searched as "A.*.C",
					// so the middle part matches any value.
					String[] parts = keyName.split(Pattern.quote("."));
					String lookupKeyName = keyName;
					if (parts.length == 3)
					{
						keyName = parts[0] + "." + parts[2];
						lookupKeyName = parts[0] + ".*." + parts[2];
					}
					Object obj = ctx.Dic.get("[" + keyName + "]");
					if (obj != null && obj.toString().length() > 0)
					{
						primaryValue = obj.toString();
						// Only the "¶¶" multi-value prefix is removed; further '¶' separators stay
						// in the search value.
						if (primaryValue.startsWith("¶¶"))
						{
							primaryValue = primaryValue.substring(2);
						}
					}
					else
					{
						if (this.log.isWarnEnabled())
						{
							this.log.warn("Cannot get primary key value for key name " + keyName);
						}
					}
					listPrimaryKeyValues.add(primaryValue);
					listPrimaryKeyNames.add(lookupKeyName);
				}
			}
			// When only "$shortname" was given the lists are empty, and the short name becomes the
			// key value.
			if (listPrimaryKeyValues.size() > 0)
			{
				ctx.PrimaryKeyVal = ExpressionUtils.join(listPrimaryKeyValues.toArray(new String[0]), "//");
			}
			else
			{
				ctx.PrimaryKeyVal = ctx.PrimaryKeyShortName;
			}
			ctx.PrimaryKeyNames = listPrimaryKeyNames.toArray(new String[0]);
			ctx.PrimaryKeyValues = listPrimaryKeyValues.toArray(new String[0]);
		}
		// The lookup runs only for objects not already targeted by a checkout id, with a non-empty
		// key value, and never for CSV-only documents.
		if (hasPrimaryKey && !ExpressionUtils.isEmptyString(ctx.PrimaryKeyVal) && ExpressionUtils.isEmptyString(ctx.CheckoutID) && !ctx.CSVOnly)
		{
			if (this.logger.isInfoEnabled())
			{
				this.logger.info("Try looking up primary key [" + primaryKey + ":=" + ctx.PrimaryKeyVal + "]");
			}
			if (primaryKey != null && primaryKey.length() > 0)
			{
				String[] guids = null;
				
				// Masks with aspect associations search with ELOSordAspectSearch on the first key
				// only; a null value falls back to the last name part from Dic, e.g. "ASPECT.*.NR"
				// reads {NR}.
				if (ctx.DocMask.getAspectAssocs() != null && ctx.DocMask.getAspectAssocs().size() > 0)
				{
					String val = ctx.PrimaryKeyValues[0];
					if (val == null)
					{
						String[] parts = ctx.PrimaryKeyNames[0].split(Pattern.quote("."));
						String searchKey = "{" + parts[parts.length-1] + "}";
						if (ctx.Dic.containsKey(searchKey))
							val = ExpressionUtils.convertToString(ctx.Dic.get(searchKey));
						
					}
					ELOSordAspectSearch as = new ELOSordAspectSearch(ctx.IXWrapper, ctx.DocMask);
					guids = as.findByIndex(ctx.PrimaryKeyNames[0], val);
				}
				else
				{
					guids = ctx.IXWrapper.findIdsByIndex(ctx.PrimaryKeyNames, ctx.PrimaryKeyValues, ctx.MaskName, ctx.PrimaryKeyShortName);
				}					

													
				// DeleteMetaFile: an already archived object only removes the meta file, and
				// nothing else is stored.
				if (ctx.ImportRule.getPrimaryKeyBehaviour().equalsIgnoreCase("DeleteMetaFile") && guids.length > 0)
				{
					if (this.logger.isInfoEnabled())
					{
						this.logger.info("Deleting the meta file, file already archived");
					}

					ctx.MetaDocument.getFile().delete();
					return;
				}
				// One hit turns the import into an update of that object; several hits reject the
				// document.
				if (guids.length == 1)
				{
					ctx.CheckoutID = guids[0];
				}
				else if (guids.length > 1)
				{
					throw new Exception("Primary key is not unique. Multiple objects found [" + ExpressionUtils.join(guids, ", ") + "]");					
				}
			}
			
			// A hit is rejected under ThrowErrorIfExists; otherwise getSord checks out and locks
			// that object and replaces the context's Sord, and both keyword transfers run again on
			// it.
			if (!ExpressionUtils.isEmptyString(ctx.CheckoutID))
			{
				if (ctx.ImportRule.getPrimaryKeyBehaviour().equalsIgnoreCase("ThrowErrorIfExists"))
				{
					throw new Exception("Primary key violation concerning document with GUID " + ctx.DocumentGuid);
				}
				logger.info("Found primary key document with GUID " + ctx.DocumentGuid);
				this.getSord(ctx);
				this.transferKeywording(ctx, ctx.IndexVals, ctx.Sord, ctx.DocMask);
				this.transferBasicKeywording(ctx);
			}
			else if (ctx.ImportRule.getPrimaryKeyBehaviour().equalsIgnoreCase("ThrowErrorIfMissing"))
			{
				throw new Exception("Primary key criteria not found. Cannot update existing object");
			}
		}
		
		this.processVersionInfo(ctx);
		this.processStructures(ctx);
		// With a known object id the export can run before the commit; a new object is only
		// exported after commitDocActions has given it a DocumentGuid.
		if (ctx.hasCheckoutId())
		{
			this.processDatabaseExports(ctx);
		}
		if (!ctx.CSVOnly)
		{
			this.commitDocActions(ctx);
			this.transferMapData(ctx, ctx.MapVals, ctx.Sord, ctx.DocMask);
		}
		if (!ctx.hasCheckoutId())
		{
			this.processDatabaseExports(ctx);
		}
		
		
		callEventMethod(ctx, "afterProcessSingleEntry");

	}
	
	/**
	 * Stores each document file of a direct meta document without import rules. All meta data
	 * become index names and values, the file name defaults to the document file's name, and the
	 * short name to that name without extension (e.g. "scan01.pdf" gives "scan01"). The external
	 * date is the file's modification time.
	 */
	private void processDirectMetaDocument(XMLMetaDocument metadoc, ELOIXWrapper ixWrapper)
	{
		if (logger.isDebugEnabled()) logger.debug("XMLImportAction::processDirectMetaDocument() entering");
		try
		{
			ArrayList<File> alFilesToDelete = new ArrayList<File>();
			for (int i=0; i < metadoc.getDocFile().length; i++)
			{
				ELOStoreDocumentParameters params = new ELOStoreDocumentParameters();
				File docFile = metadoc.getDocFile()[i];
				String shortName = metadoc.getShortName();
				String memoText = metadoc.getMemoText();
				String fileName = metadoc.getAltFileName();
				// A missing document file falls back to the current time for the external date.
				Date fileDate = docFile != null ? new Date(docFile.lastModified()) : new Date();
				String[] ixKeyNames = new String[metadoc.metadata().size()];
				String[] ixKeyVals = new String[metadoc.metadata().size()];
				Set<Map.Entry<String,Object>> es = metadoc.metadata().entrySet();
				Iterator<Map.Entry<String,Object>> it = es.iterator();
				
				int idx = 0;
				while (it.hasNext())
				{
					Map.Entry<String,Object> e = it.next();
					ixKeyNames[idx] = e.getKey();
					ixKeyVals[idx] = metadoc.getKeyObjectAsString(e.getValue());
					idx++;
				}
				if ((fileName == null || fileName.isEmpty()) && docFile != null)
				{
					fileName = docFile.getName();
				}
				if (shortName == null || shortName.isEmpty())
				{
					shortName = fileName;
					idx = shortName.lastIndexOf(".");
					if (idx != -1)
						shortName = shortName.substring(0, idx);
				}
				if (metadoc.getMaskId() != null && !metadoc.getMaskId().isEmpty())
				{
					params.setKeywordingFormName(metadoc.getMaskId());
				}
				params.setAltFileName(fileName);
				params.setShortName(shortName);
				params.setDocFile(docFile);
				params.setXDate(ISODate.parseDate(fileDate, TimeZone.getDefault()));
				params.setKeywordingFormIndexes(ixKeyNames);
				params.setKeywordingFormValues(ixKeyVals);
				params.setMemoText(memoText);
				
				ixWrapper.storeDocument(params);
				alFilesToDelete.add(docFile);
			}
			// Files are deleted only after every document was stored; an error in the loop jumps
			// to the catch and leaves all files in place.
			for (int i=0; i < alFilesToDelete.size(); i++)
			{
				alFilesToDelete.get(i).delete();
			}
			metadoc.getFile().delete();
		}
		catch (Exception ex)
		{
			if (logger.isErrorEnabled()) logger.error("XMLImportAction::processDirectMetaDocument() error occured", ex);
		}
		if (logger.isDebugEnabled()) logger.debug("XMLImportAction::processDirectMetaDocument() leaving");
	}
	
	/**
	 * Expressions (or text starting with '!') are evaluated with '¶' joining and the "¶¶" prefix;
	 * "{name}" reads meta key name (lowercased, braces stripped); anything else is returned as a
	 * literal.
	 */
	private String resolveValue(String keySrc, XMLMetaDocument metadoc, ELOIXExpressionParser expressionParser, ExpressionDictionary dic) throws Exception
	{
		String keyVal = null;
		if (keySrc.startsWith("!") || ELOIXExpressionParser.isExpression(keySrc))
		{
			String evalTerm = keySrc;
			keyVal = this.evalExpression(evalTerm, expressionParser, dic, metadoc,"¶","¶¶");
		}
		else
		{
			String src = keySrc.toLowerCase();
			if (src.startsWith("{") && src.endsWith("}"))
			{
				src = src.substring(1, src.length()-1);
				keyVal = metadoc.getMetaKey(src);
			}
			else
			{
				keyVal = keySrc;
			}	
		}
		return keyVal;
	}
	
	/**
	 * Builds ctx.MapVals from the rule's map data mappings and exposes each value in Dic as
	 * "<destination>". A destination containing $rowindex or $rownumber gives one map entry per
	 * item; any other destination gets the de-duplicated items joined with '¶' into one value. A
	 * failed expression is logged and the mapping is skipped.
	 */
	public void processMapDataMappings(XMLImportContext ctx)
	{
		String stepName = null;
		stepName = "beforeProcessMapDataMappings";
		this.callEventMethod(ctx, stepName);		

		SimulationObject metadataSim = null;
		if (ctx.hasSimGraph())
		{
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Parsing map data expressions");
			metadataSim = ctx.SimulationStep.addObject("mapdata");
		}

		ArrayList<XMLMetaMapping> mappings = new ArrayList<XMLMetaMapping>();
		ArrayList<String> names = new ArrayList<String>();
		for (XMLMetaMapping metaMapping : ctx.ImportRule.getMapDataMappings())
		{
			mappings.add(metaMapping);
			names.add(metaMapping.getDestination().toUpperCase());
		}
		
		if (ctx.ImportRule.isAutoMapMapFields())
		{
			if (this.log.isInfoEnabled()) this.log.info("Using auto map map field feature");
			
			for (Map.Entry<String, Object> entry : ctx.Dic.entrySet())
			{
				boolean hasMetaMapping = false;
				for (XMLMetaMapping mm : ctx.ImportRule.metamappings())
				{
					if (mm.getDestination().equalsIgnoreCase(entry.getKey()))
					{
						hasMetaMapping = true;
						break;
					}
				}
			}
		}
		
		
		for (XMLMetaMapping metaMapping : mappings)
		{
			EvalExpressionResult eres = null;
			Exception parseException = null;
			String evalTerm = null;
			
			String keySrc = metaMapping.getSource();
			// Sources starting with '!' or holding an expression are evaluated in full detail;
			// plain sources read one meta key, with braces removed.
			if (keySrc.startsWith("!") || ELOIXExpressionParser.isExpression(keySrc))
			{
				evalTerm = keySrc;
				try
				{
					eres = this.evalExpressionDetail(evalTerm, ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument);
				}
				catch (Exception ll)
				{
					if (logger.isWarnEnabled())
						logger.warn("Error parsing map key: " + metaMapping.getDestination() + ", " + ll.getMessage());
					parseException = ll;
				}
			}
			else
			{
				String src = metaMapping.getSource().toLowerCase();
				if (src.startsWith("{") && src.endsWith("}"))
				{
					src = src.substring(1, src.length()-1);
				}
				eres = new EvalExpressionResult();
				eres.Items = new String[] {ctx.MetaDocument.getMetaKey(src)};
			}
			
			if (eres != null && eres.Items != null && eres.Items.length != 0)
			{
				
				String dstKey = metaMapping.getDestination();
				if (dstKey.toLowerCase().contains("$rowindex") || dstKey.toLowerCase().contains("$rownumber"))
				{
					
				}
				else
				{
					// De-duplication only rebuilds Items when duplicates were found; if distinct
					// fails, the items are kept as they are.
					Object[] distinctItems = null;
					try
					{
						distinctItems = ExpressionUtils.distinct(eres.Items);						
						if (log.isInfoEnabled()) log.info("Distincting map item " + dstKey + " " + distinctItems.length);
						if (eres.Items.length != distinctItems.length)
						{
							ArrayList<String> al = new ArrayList<String>();
							for (int i=0; i < distinctItems.length; i++)
							{
								al.add((String)distinctItems[i]);
							}
							eres.Items = al.toArray(new String[0]);
						}	
					}
					catch (Exception ex01) {}
					eres.Items = new String[] {ExpressionUtils.join(eres.Items, "¶")};
				}
				for (int i=0; i < eres.Items.length; i++)
				{
					// Placeholders are replaced case-insensitively with the zero- and one-based
					// item index, e.g. "POS$rownumber" over [a, b] gives POS1=a and POS2=b.
					String dstKeyLine = dstKey.replaceAll("(?i)\\$rowindex", "" + i).replaceAll("(?i)\\$rownumber", "" + (i+1));
					String keyVal = eres.Items[i];
					SimulationItem metaExpr = metadataSim != null ? metadataSim.addData(dstKeyLine) : null;
					if (metaExpr != null) 
						metaExpr.setValue(keyVal);					
					if (metaExpr != null) 
						metaExpr.setException(parseException);
					if (metaExpr != null)
						metaExpr.setExpression(evalTerm);					
					
					ctx.MapVals.add(new XMLIndex(dstKeyLine, keyVal));
					ctx.Dic.put("<" + dstKeyLine + ">", keyVal);
				}
			}
		}
	    	
		stepName = "afterProcessMapDataMappings";
		this.callEventMethod(ctx, stepName);
	}
	
	/**
	 * Builds ctx.IndexVals from the rule's meta mappings and exposes each value as "[destination]"
	 * right away, so a mapping can use values of mappings listed before it. A false condition
	 * skips the mapping; a condition that fails to evaluate is logged and the mapping is applied.
	 * A failed expression leaves the value null, so nothing is added.
	 */
	protected void processMetaMappings(XMLImportContext ctx)
	{
		if (logger.isInfoEnabled()) logger.info("Processing meta mappings...");
		String stepName = null;
		stepName = "beforeProcessMetaMappings";
		this.callEventMethod(ctx, stepName);
		if (ctx.SkipStep)
		{
			ctx.SkipStep = false;
			if (this.logger.isInfoEnabled())
				this.logger.info("Skipping processing meta mappings keywording step. SkipStep := true");
			return;
		}
		
		
		SimulationObject metadataSim = null;
		if (ctx.hasSimGraph())
		{
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Parsing meta data expressions");
			metadataSim = ctx.SimulationStep.addObject("metadata");
		}
		
		for (XMLMetaMapping metaMapping : ctx.ImportRule.metamappings())
		{
			SimulationItem metaExpr = metadataSim != null ? metadataSim.addData(metaMapping.getDestination()) : null;
			String keyVal = null;
			String keySrc = metaMapping.getSource();
			String condition = metaMapping.getCondition();
			boolean skipByCondition = false;
			
			if (condition != null && condition.length() > 0)
			{
				try
				{
					skipByCondition = ExpressionUtils.convertToBool(ctx.ExpressionParser.eval(condition, ctx.Dic)) == false;
				}
				catch (Exception ex)
				{
					if (logger.isWarnEnabled())
						logger.warn("Error evaluating meta key condition: " + metaMapping.getCondition());
				}
			}
			if (!skipByCondition)
			{							
				// Expression values join arrays with '¶' and get the "¶¶" prefix, which
				// eloSplitString and the keyword writer read back as several values.
				if (keySrc.startsWith("!") || ELOIXExpressionParser.isExpression(keySrc))
				{
					String evalTerm = keySrc;
					try
					{
						keyVal = this.evalExpression(evalTerm, ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument,"¶","¶¶");
					}
					catch (Exception ll)
					{
						if (logger.isWarnEnabled())
							logger.warn("Error parsing meta key: " + metaMapping.getDestination() + ", " + ll.getMessage());
						if (metaExpr != null)
							metaExpr.setException(ll);
					}
					if (metaExpr != null)
						metaExpr.setExpression(evalTerm);
				}
				else
				{
					String src = metaMapping.getSource().toLowerCase();
					if (src.startsWith("{") && src.endsWith("}"))
					{
						src = src.substring(1, src.length()-1);
					}
					keyVal = ctx.MetaDocument.getMetaKey(src);
				}
			}
			if (metaExpr != null) metaExpr.setValue(keyVal);
			if (metaExpr != null) metaExpr.setSkipByCondition(skipByCondition);
			
	       	if (keyVal != null && !skipByCondition)
	       	{
	       		ctx.IndexVals.add(new XMLIndex(metaMapping.getDestination(), keyVal));
	       		if (logger.isInfoEnabled()) logger.info("Meta mapping " + metaMapping.getDestination() + " --> " + keyVal);
	       		ctx.Dic.put("[" + metaMapping.getDestination() + "]", keyVal);
	       	}
		}
		
		
		// Meta keys that no mapping source mentions as "{name}" and that are not already mapped
		// are added unchanged, keeping the XMLMetaKey as original key so its priority can be
		// checked later.
		if (ctx.ImportRule.isAutoMapMetaFields())
		{
			if (this.logger.isInfoEnabled()) this.logger.info("Auto mapping meta fields is enabled. Generating meta mappings on the fly ...");
			
			Iterator<Map.Entry<String, XMLMetaKey>> iter = ctx.MetaDocument.getMetaKeys().entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, XMLMetaKey> entry = iter.next();
				XMLMetaKey mk = entry.getValue();
				boolean hasMetaMapping = false;
				
				for (XMLMetaMapping metaMapping : ctx.ImportRule.metamappings())
				{
					if (metaMapping.getSource().toLowerCase().contains("{" + mk.getName().toLowerCase() + "}"))
					{
						hasMetaMapping = true;
						break;
					}
				}
				if (!hasMetaMapping)
				{
					String destination = "[" + entry.getKey() + "]";
					if (ctx.IndexVals.hasIndex(entry.getKey()) == false)
					{
						ctx.IndexVals.add(new XMLIndex(entry.getKey(), mk.getValue(), mk));
						ctx.Dic.put(destination, mk.getValue());
					}
				}
			}
		}
		
		// The MD5 of the meta document is written to the configured field so that
		// processSingleEntry can find duplicates in later runs.
		if (ctx.ImportRule.getCalcMetaMD5())
		{
			ctx.IndexVals.add(new XMLIndex(ctx.ImportRule.getMetaMD5FieldName(), ctx.MetaDocument.calcMD5()));
		}
		
		stepName = "afterProcessMetaMappings";
		this.callEventMethod(ctx, stepName);
	}
	
	/**
	 * Like resolveValue, but without the literal case: errors are logged and recorded on the
	 * simulation item, and the value is returned as null.
	 */
	private String evalSingleVal(String keySrc, XMLImportContext ctx, XMLMetaMapping metaMapping, SimulationItem metaExpr)
	{
		String keyVal = null;
		if (keySrc.startsWith("!") || ELOIXExpressionParser.isExpression(keySrc))
		{
			String evalTerm = keySrc;
			try
			{
				keyVal = this.evalExpression(evalTerm, ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument,"¶","¶¶");
			}
			catch (Exception ll)
			{
				if (metaMapping != null)
				{
					if (logger.isWarnEnabled())
					{
						logger.warn("Error parsing meta key: " + metaMapping.getDestination());
					}
				}
				else
				{
					if (logger.isWarnEnabled())
					{
						logger.warn("Error parsing expression: " + keySrc);
					}
				}
				
				if (metaExpr != null)
					metaExpr.setException(ll);
			}
			if (metaExpr != null)
				metaExpr.setExpression(evalTerm);
		}
		else
		{
			String src = keySrc.toLowerCase();
			if (src.startsWith("{") && src.endsWith("}"))
			{
				src = src.substring(1, src.length()-1);
			}
			keyVal = ctx.MetaDocument.getMetaKey(src);
		}
		return keyVal;
	}
	
	/**
	 * Flattens an element tree into dic: each non-element child stores its text under the
	 * lowercased dotted path. E.g. path "DOC" with <DOC><NR>5</NR></DOC> gives {doc.nr}=5. Several
	 * text children of one element overwrite each other, so the last one wins; with isTable the
	 * path is left out of the key.
	 */
	private void harvestElement(String path, Element parentElement, ExpressionDictionary keys, boolean isTable)
    {
        for (int i = 0; i < parentElement.getChildNodes().getLength(); i++)
        {
            Node node = parentElement.getChildNodes().item(i);
            boolean isElement = node instanceof Element;
            if (node != null)
            {
                if (isElement == false)
                {
                    String keyName = "{";
                    if (isTable == false)
                    {
                        keyName += path;
                    }
                    keyName += "}";
                    keyName = keyName.toLowerCase();
                    keys.put(keyName, node.getTextContent());
                }
                else if (isElement)
                {
                    String subPath = path + "." + node.getNodeName();
                    this.harvestElement(subPath, (Element)node, keys, isTable);
                }
            }
        }        
    }
    
    /**
     * Asks an external data service configured on the rule and merges the answer into Dic and the
     * meta tables: SAP index connector (XML), JDBC query, or JSON. The base URL is the action's
     * dataserviceurl or, for SAPIdxConnector, the URL of the import dir's SAP repository; without
     * one the step throws. Every parameter is resolved first, and a failed or empty required one
     * aborts before any request.
     */
    protected void processDataServiceSettings(XMLImportContext ctx) throws Exception
	{
    	String stepName = null;
		stepName = "beforeProcessDataServiceSettings";
		this.callEventMethod(ctx, stepName);
		if (ctx.SkipStep)
		{
			ctx.SkipStep = false;
			this.logger.info("Skipping data service step. SkipStep := true");
			return;
		}
		if (ctx.ImportRule.getDataServiceSettings() != null && ctx.ImportRule.getDataServiceSettings().isUseDataService())
		{
			SimulationObject paramsSimObject = null;
			SimulationObject responseSimObject = null;
			if (ctx.hasSimGraph())
			{
				ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Data service client");
				paramsSimObject = ctx.SimulationStep.addObject("parameters");
			}
			XMLDataServiceSettings dsSettings = ctx.ImportRule.getDataServiceSettings();
			String compiledURL = ctx.DataServiceURL;
			HashMap<String, String> params = new HashMap<String, String>();
			boolean isParamsError = false;
			
			ELOFtpIXConfig sapRepository = null;
			
			// The SAP repository is only looked up when the action gives no URL; it then supplies
			// the URL, and later the credentials.
			if (compiledURL == null || compiledURL.length() == 0)
			{
				String sapRepId = ctx.ImportDir.getSAPRepositoryId();
				if (dsSettings.getServiceType() == DataServiceType.SAPIdxConnector && sapRepId != null && sapRepId.length() > 0)
				{
					sapRepository = ELOFtpConfig.getSingleton().repositories().getByAliasName(sapRepId);
					if (sapRepository == null)
					{
						throw new Exception("Invalid SAP repository " + sapRepId + ". Check import rule config");
					}
					compiledURL = sapRepository.getRepositoryUrl();
				}
			}
			ctx.SAPRepository = sapRepository;
			
			if (compiledURL == null || compiledURL.length() == 0)
			{
				throw new Exception("Data service base URL invalid or not defined");			
			}
			
			for (XMLDataServiceParameter paramTemplate : dsSettings.getParameters())
			{
				String paramName = paramTemplate.getName();
				SimulationItem paramExp = paramsSimObject != null ? paramsSimObject.addData(paramName) : null;
				try
				{
					String paramValue = this.resolveValue(paramTemplate.getValue(), ctx.MetaDocument, ctx.ExpressionParser, ctx.Dic);
					params.put(paramName, paramValue);
					if (paramExp != null) paramExp.setValue(paramValue);
					if (paramTemplate.isRequired() && (paramValue == null || paramValue.isEmpty()))
					{ 
						if (this.logger.isErrorEnabled())
							this.logger.error("Data Service parameter '" + paramName + "' is empty.");
						isParamsError = true;
					}
				}
				catch (Exception ex)
				{
					if (this.logger.isErrorEnabled()) this.logger.error("Error parsing data service parameter '" + paramName + "'", ex);
					isParamsError = true;
					if (paramExp != null) paramExp.setException(ex);
				}
			}
			if (isParamsError)
			{
				if (this.logger.isErrorEnabled())
					this.logger.error("At least one data service parameter resulted in error or is missing");
				throw new Exception("Data service parameter parsing exception");
			}
			String httpUserName = null;
			String httpPassword = null;
			// The SAP URL gets "idx/call" appended (a '/' is added if missing), e.g. "base"
			// becomes "base/idx/call", plus sap_index and sap_type parameters, unless it ends with
			// '?'.
			if (sapRepository != null && !compiledURL.endsWith("?"))
			{
				if (compiledURL.endsWith("/") == false)
					compiledURL += "/";
				
				compiledURL += "idx/call";
				params.put("sap_index", sapRepository.getAliasName());
				params.put("sap_type", "xml");	
				
				httpUserName = sapRepository.getHttpUserName();
				httpPassword = sapRepository.getHttpPassword();
			}
			
			if (dsSettings.getServiceType() == DataServiceType.SAPIdxConnector)
			{
				if (this.logger.isInfoEnabled()) this.logger.info("Sending XML data request to URL " + compiledURL + " with user " + httpUserName);
				Document xmlDoc = XMLDataServiceRequest.commitRequestXML(compiledURL, dsSettings.getHttpMethod(), params, httpUserName, httpPassword);
				
				Element rootElement = xmlDoc.getDocumentElement();
				Element outputElement = null;
				Element tablesElement = null;
				boolean isTable = false;
				
				if (ctx.hasSimGraph())
				{
					responseSimObject = ctx.SimulationStep.addObject("response");
				}
				
				
				// Only direct OUTPUT and TABLES children of the root are used; of several with the
				// same name, the last wins.
				for (int i=0; i < rootElement.getChildNodes().getLength(); i++)
				{
					Node node = rootElement.getChildNodes().item(i);
					if (node instanceof Element)
					{
						String ln = node.getNodeName();
						if (ln.equals("OUTPUT"))
						{
							outputElement = (Element)node;
						}
						else if (ln.equals("TABLES"))
						{
							tablesElement = (Element)node;
						}					
					}
				}
				
				// OUTPUT is harvested into Dic and TABLES becomes meta tables, because isTable
				// turns true after the first slot even when OUTPUT is absent.
				Element[] elements = new Element[] {outputElement, tablesElement};
				for (Element ele : elements)
				{
					if (ele != null)
					{
                        ArrayList<String> lockList = new ArrayList<String>();
						for (int childIdx = 0; childIdx < ele.getChildNodes().getLength(); childIdx++)
						{
							Node node = ele.getChildNodes().item(childIdx);
							if (node instanceof Element)
							{
								Element nele = (Element)node;                            
                                // Of several child elements with the same name only the first is
                                // processed.
                                if (!lockList.contains(nele.getNodeName()))
                                {                                
    								// Each child of TABLES is a table, each of its elements a row,
    								// and each row element a cell with a lowercased name; rows are
    								// appended to an existing table of the same name.
    								if (isTable)
    								{
    									String tableName = nele.getNodeName();
    									XMLMetaTable metaTable = ctx.MetaDocument.tables().get(tableName);
    									if (metaTable == null)
    									{
    										metaTable = new XMLMetaTable();
    										metaTable.setName(tableName);
    										ctx.MetaDocument.tables().put(tableName, metaTable);
    									}
    									for (int j=0; j < nele.getChildNodes().getLength(); j++)
    									{
    										Node rowNode = nele.getChildNodes().item(j);
    										if (rowNode instanceof Element)
    										{
    											XMLMetaTableRow row = new XMLMetaTableRow();
    											for (int k=0; k < rowNode.getChildNodes().getLength(); k++)
    											{
    												Node cellNode = rowNode.getChildNodes().item(k);
    												if (cellNode instanceof Element)
    												{
    													String cellName = cellNode.getNodeName().toLowerCase();
    													if (metaTable.fieldNames().contains(cellName) == false)
    														metaTable.fieldNames().add(cellName);
    													row.setValue(cellName, cellNode.getTextContent());
    												}
    											}
    											metaTable.rows().add(row);
    										}
    									}
    								}
    								else
    								{
                                		this.harvestElement(nele.getNodeName(), nele, ctx.Dic, isTable);
    	                            }
    								lockList.add(nele.getNodeName());
                                }
							}
						}
					}
					isTable = true;
				}
				
				// Each row of a named table puts "{nameField value}" = valueField value into Dic,
				// e.g. a row NAME=ORDER, VALUE=42 gives {ORDER}=42.
				if (dsSettings.getDictionarySpecifiers().isEmpty() == false)
				{
					for (XMLDictionarySpecifier spec : dsSettings.getDictionarySpecifiers())
					{
						if (this.logger.isInfoEnabled()) this.logger.info("Processing dictionary specifier " + spec.getTableName());
						XMLMetaTable table = ctx.MetaDocument.tables().get(spec.getTableName());
						if (table == null)
						{
							continue;
						}
						for (XMLMetaTableRow row : table.rows())
						{
							String name = row.getValue(spec.getNameField());
							String val = row.getValue(spec.getValueField());
							ctx.Dic.put("{" + name + "}", val);
						}
					}
				}
				else
				{
					if (this.logger.isInfoEnabled()) this.logger.info("No dictionary specifiers");
				}
			}
			else if (dsSettings.getServiceType() == DataServiceType.JDBC)
			{
				if (this.logger.isInfoEnabled()) this.logger.info("Processing JDBC data service settings");
				if (dsSettings.getDataSourceId() == null || dsSettings.getDataSourceId().length() == 0)
				{
					if (this.logger.isWarnEnabled()) this.logger.warn("No data source specified for data service settings. Ignoring");
				}
				else
				{
					String dsId = dsSettings.getDataSourceId();
					CSVImportAction action = new CSVImportAction();					
					ELOJdbcBase connection = null;
					
					
					String queryText = null;
					String queryFile = null;
					boolean queryFileDefined = false;
					
					// Connections are cached per data source id in the context, so several rules
					// on one document share one connection.
					if (ctx.DataSourceConnectionList.containsKey(dsId))
					{
						connection = ctx.DataSourceConnectionList.get(dsId);
					}
					else
					{
						connection = action.openConnection(dsId);
						ctx.DataSourceConnectionList.put(dsId, connection);
					}
					
					// The first parameter named "+", "query" or "queryfile" names the SQL file in
					// the queries directory.
					for (XMLDataServiceParameter para : dsSettings.getParameters())
					{
						String n = para.getName();
						boolean isFile = n.equalsIgnoreCase("+") || n.equalsIgnoreCase("query") || n.equalsIgnoreCase("queryfile");
						if (isFile)
						{
							queryFile = para.getValue();
							queryFileDefined = true;
							break;
						}
					}
					if (!queryFileDefined)
						throw new Exception("No query defined in data service parameters");
					
					File queriesDir = ELOFtpGlobals.getQueriesDir();
					File qf = new File(queriesDir, queryFile);
					if (!qf.isFile())
					{
						throw new FileNotFoundException("Queries file " + queryFile + " not found");
					}
					
					
					ExpressionDictionary dic = new ExpressionDictionary();
					for (Map.Entry<String, Object> entry : ctx.Dic.entrySet()) 
					{
					    dic.put(entry.getKey(), entry.getValue());
					}
					// Parameter values are evaluated again against a copy of Dic and added as
					// "{name}", so they serve as SQL placeholders without changing ctx.Dic.
					for (Map.Entry<String, String> entry : params.entrySet()) 
					{
						String val = ExpressionParser.EvalAsString(entry.getValue(), dic);
						dic.put("{" + entry.getKey() + "}", val);
					}
					
					byte[] bytes = Files.readAllBytes(qf.toPath());
					queryText = new String(bytes, "UTF-8");
					
					try (PreparedStatement stmt = prepareQueryStatement(connection.getConnection(), queryText, dic))
					{				
						try (ResultSet rs = stmt.executeQuery())
						{
							ResultSetMetaData md = rs.getMetaData();							
							// Only the first row is used; each column becomes "{columnName}" in
							// Dic.
							if (rs.next())
							{
								for (int col=1; col <= md.getColumnCount(); col++)
								{
									String colName = md.getColumnName(col);									
									Object val = rs.getObject(colName);
									ctx.Dic.put("{" + colName + "}", val);
								}								
							}
						}
					}	
				}
			}
			else
			{
				if (this.logger.isInfoEnabled()) this.logger.info("Sending JSON data request to URL " + compiledURL + " with user " + httpUserName);
				Object obj = XMLDataServiceRequest.commitRequestJSON(compiledURL, dsSettings.getHttpMethod(), params, httpUserName, httpPassword);
				
				
				XMLDataServiceUDSResponseParser parser = new XMLDataServiceUDSResponseParser();
				parser.parseResponse(ctx, obj, dsSettings);
			}
		}
		// Runs even when no data service is configured, so meta tables from the meta document are
		// always exposed as flat keys.
		this.syncMetaDocumentTablesWithDic(ctx);
		stepName = "afterProcessDataServiceSettings";
		this.callEventMethod(ctx, stepName);
	}
    
    /**
     * Turns dictionary placeholders in SQL text into JDBC '?' parameters, so values are bound
     * rather than pasted into the SQL. Tokens present in dic are replaced and bound as strings in
     * order of appearance; the others stay as written. E.g. "WHERE a='{NR}' AND b=<X>" with both
     * keys gives "WHERE a=? AND b=?", binding NR then X.
     */
    public static PreparedStatement prepareQueryStatement(Connection connection, String queryText, ExpressionDictionary dic) throws Exception
    {
    	// Tokens are {...}, <...> (no whitespace) and [...], none containing quotes; a token
    	// wrapped in single quotes is replaced together with its quotes.
    	String token = "\\{[^{}']+\\}|<[^<>'\\s]+>|\\[[^\\[\\]']+\\]";
    	Matcher matcher = Pattern.compile("'(" + token + ")'|(" + token + ")").matcher(queryText);
    	StringBuffer sql = new StringBuffer();
    	ArrayList<Object> values = new ArrayList<Object>();
    	while (matcher.find())
    	{
    		String key = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
    		if (dic.containsKey(key))
    		{
    			values.add(dic.get(key));
    			matcher.appendReplacement(sql, "?");
    		}
    		else
    		{
    			matcher.appendReplacement(sql, Matcher.quoteReplacement(matcher.group()));
    		}
    	}
    	matcher.appendTail(sql);
    	PreparedStatement stmt = connection.prepareStatement(sql.toString());
    	for (int i = 0; i < values.size(); i++)
    	{
    		stmt.setString(i + 1, ExpressionUtils.convertToString(values.get(i)));
    	}
    	return stmt;
    }
    
    /**
     * Exposes each table cell as "{table_field}" for row 0 and "{table_field_n}" for row n. E.g.
     * table POS, field qty: rows 0 and 1 give {POS_qty} and {POS_qty_1}.
     */
    protected void syncMetaDocumentTablesWithDic(XMLImportContext ctx)
    {
    	for (XMLMetaTable metaTable : ctx.MetaDocument.tables().values())
		{
			int rowIndex = 0;
			for (XMLMetaTableRow row : metaTable.rows())
			{
				for (String fieldName : metaTable.fieldNames())
				{
					String key = "{" + metaTable.getName() + "_" + fieldName;  
					String val = row.getValue(fieldName);
					if (rowIndex > 0)
					{
						key += "_" + rowIndex;
					}
					key += "}";
					ctx.Dic.put(key, val);
				}				
				rowIndex ++;
			}
		}
    	
    }
    
	/**
	 * Mask precedence is business object mapping mask, then the meta document's mask id, then the
	 * rule's DocType (an expression evaluated against Dic, or the raw text if that fails). Without
	 * a checkout id a new folder or document is created below parent "0". Otherwise the object is
	 * checked out with a lock, moved to the chosen mask if different, and its values are exposed
	 * in Dic. ctx.Sord always ends as the EditInfo's Sord.
	 */
	protected void getSord(XMLImportContext ctx) throws RemoteException
	{
		ctx.MaskName = ctx.MetaDocument.getMaskId();
        if (ctx.BusinessObjectMapping != null && ctx.BusinessObjectMapping.getMaskName() != null && ctx.BusinessObjectMapping.getMaskName().length() > 0)
        {
            ctx.MaskName = ctx.BusinessObjectMapping.getMaskName();
        }
        else if (ctx.MaskName == null || ctx.MaskName.length() == 0)
        {
            String docType = ctx.ImportRule.getDocType();
            if (ExpressionParser.isExpression(docType)) {
                if (log.isInfoEnabled()) {
                    if (log.isInfoEnabled()) log.info("Parsing dynamic doc type " + docType);
                }
                try {
                    docType = ExpressionUtils.convertToString(ExpressionParser.Eval(docType, ctx.Dic));
                    if (log.isInfoEnabled()) {
                        log.info("Dynamic doc type --> " + docType);
                    }
                }
                catch (Exception ex)
                {
                    if (log.isErrorEnabled()) log.error("Error parsing doc type: " + ex.getMessage());
                    docType = ctx.ImportRule.getDocType();
                }
            }

            ctx.MaskName = docType;
        }
		if (ctx.MaskName != null && ctx.MaskName.length() > 0)
		{
			ctx.DocMask = ctx.IXWrapper.getIx().ix().checkoutDocMask(ctx.MaskName, DocMaskC.mbAll, LockC.NO);
		}
		else
		{
		    if (this.logger.isInfoEnabled()) this.logger.info("No document mask has been specified. Taking default/keep existing");
		}
		
        if (ctx.CheckoutID == null)
        {
            if (ctx.ImportRule.isFolder() == true)
            {
                if (log.isInfoEnabled()) log.info("Creating new folder with mask " + ctx.MaskName);
                ctx.EditInfo = ctx.IXWrapper.getIx().ix().createSord("0", ctx.MaskName, EditInfoC.mbSord);
                ctx.NewFolder = true;
            }
            else
            {
                ctx.EditInfo = ctx.IXWrapper.getIx().ix().createDoc("0", ctx.MaskName, null, EditInfoC.mbSordDocAtt);
            }
            // Without a known mask, the mask the server gave the created object is used.
            if (ctx.DocMask == null)
            {
                ctx.MaskName = ctx.EditInfo.getSord().getMaskName();
            	ctx.DocMask = ctx.IXWrapper.getIx().ix().checkoutDocMask(ctx.MaskName, DocMaskC.mbAll, LockC.NO);
            }
            ctx.NewDocument = true;
        }
        else
        {
        	if (this.logger.isInfoEnabled()) this.logger.info("Reading existing object " + ctx.CheckoutID + "...");
    		if (ctx.ImportRule.isFolder() == true)
    		{
                ctx.EditInfo = ctx.IXWrapper.getIx().ix().checkoutSord(ctx.CheckoutID, EditInfoC.mbSord, LockC.YES);
    		}
    		else
    		{
                // For documents the current version's number, comment, extension and size are
                // exposed as {$DocVersion.*}.
                ctx.EditInfo = ctx.IXWrapper.getIx().ix().checkoutDoc(ctx.CheckoutID, null, EditInfoC.mbSordDocAtt, LockC.YES);
                DocVersion dv = ctx.EditInfo.getSord().getDocVersion();
                if (dv != null)
                {
                    ctx.Dic.put("{$DocVersion.Version}", dv.getVersion());
                    ctx.Dic.put("{$DocVersion.Comment}", dv.getComment());
                    ctx.Dic.put("{$DocVersion.Extension}", dv.getExt());
                    ctx.Dic.put("{$DocVersion.Size}", dv.getSize());
                }
    		}
			// IsObjectLocked tells the error handler in executeInternal to unlock this object if
			// the import fails.
			ctx.IsObjectLocked = true;
            if (ctx.DocMask == null)
            {
                ctx.MaskName = ctx.EditInfo.getSord().getMaskName();
                ctx.DocMask = ctx.IXWrapper.getIx().ix().checkoutDocMask(ctx.MaskName, DocMaskC.mbAll, LockC.NO);
            }
        	// After changeSordMask the entry's archiving mode is raised to the mask's when the
        	// mask's is higher; it is never lowered here.
        	if (ctx.EditInfo.getSord().getMask() != ctx.DocMask.getId())
        	{
    			if (this.logger.isInfoEnabled()) this.logger.info("Trying to modify mask from " + ctx.EditInfo.getSord().getMaskName() + " --> " + ctx.DocMask.getName() + " ...");
        		ctx.EditInfo = ctx.IXWrapper.getIx().ix().changeSordMask(ctx.EditInfo.getSord(), "" + ctx.DocMask.getId(), EditInfoC.mbSordDocAtt);

                int modeMask = ctx.DocMask.getDetails().getArchivingMode();
                int modeEntry = ctx.EditInfo.getSord().getDetails().getArchivingMode();
                if (modeMask > modeEntry)
                {
                    if (logger.isInfoEnabled()) {
                        logger.info("Changing archive mode to " + modeMask);
                    }
                    ctx.EditInfo.getSord().getDetails().setArchivingMode(modeMask);
                }

                
        	}
        	
        	// Existing key values are exposed as "[lowercase name]". Several values become
        	// "¶¶a¶b", the form evalExpression builds, so unchanged values can be written back as
        	// they are. A value the meta mappings already set (primary key hit) stays.
        	if (ctx.EditInfo.getSord().getObjKeys() != null)
        	{
        		for (ObjKey objKey : ctx.EditInfo.getSord().getObjKeys())
        		{
        			String keyName = objKey.getName();
        			if (objKey.getData() != null && objKey.getData().length > 0)
        			{
        				String[] data = objKey.getData();
        				String keyValue;
        				if (data.length == 1)
        				{
        					keyValue = data[0]; 
        				}
        				else
        				{
        					keyValue = "¶¶" + ExpressionUtils.join(data, "¶");
        				}
        				this.logger.info("Key [" + keyName.toLowerCase() + "] --> " + keyValue);
        	    		ctx.Dic.putIfAbsent("[" + keyName.toLowerCase() + "]", keyValue);
        			}
        		}
        	}

        	// XDate is reset and taken from the existing object, so transferBasicKeywording writes
        	// it back unless the meta document or rule supplies a date.
        	ctx.XDate = null;
        	if (ctx.EditInfo.getSord().getXDateIso() != null && ctx.EditInfo.getSord().getXDateIso().length() > 0)
        	{
        		ctx.XDate = ISODate.toDate(ctx.EditInfo.getSord().getXDateIso(), TimeZone.getDefault());
        	}
    		ctx.Dic.put("{$ShortName}", ctx.EditInfo.getSord().getName());
    		ctx.Dic.put("{$Sord.guid}", ctx.EditInfo.getSord().getGuid());
    		ctx.Dic.put("{$Sord.id}", ctx.EditInfo.getSord().getId());
    		
        }
        // {$NewDocument} lets later expressions tell a create from an update.
        ctx.Dic.put("{$NewDocument}", ctx.NewDocument);
      	ctx.Sord = ctx.EditInfo.getSord();
	}

	/**
	 * Treats '\\' (UNC) paths, paths starting with '/', and drive paths like "C:..." as absolute,
	 * independent of the operating system running.
	 */
	private boolean isAbsolutePath(String path)
	{
		boolean ret = false;
	
		if ( path.startsWith("\\\\") )
		{
			ret = true;
		}
		else if ( path.startsWith("/") )
		{
			ret = true;
		}
		else if ( ( path.length() >= 2 ) && ( path.substring(1,2).equals(":") ) )
		{
			ret = true;
		}
	
		return ret;
	}
	
	/**
	 * Resolves the rule's file name expressions for document, signature, attachment and preview
	 * files, then checks linked files. When any file is missing, empty or locked, SkipDocument is
	 * set and an XMLImportActionException carrying the findings is thrown. Once the meta file is
	 * at least MaxFileAge seconds old (MaxFileAge > 0) the code becomes permanent and the handle's
	 * error action runs with ".errmissing".
	 */
	protected XMLDiscoverFilesInfo discoverFiles(XMLImportContext ctx) throws Exception
	{
		XMLDiscoverFilesInfo ret = new XMLDiscoverFilesInfo();
		String filePattern;
		filePattern = ctx.ImportRule.getDocFileName();
		if (filePattern != null && filePattern.length() > 0)
		{
			File docFile;
			if (this.logger.isInfoEnabled()) this.logger.info("Checking for document file ...");
			filePattern = (String)ctx.ExpressionParser.eval(filePattern, ctx.Dic);
			// Only the document file may be absolute; signature, attachment and preview names are
			// always taken relative to ctx.Dir.
			if (isAbsolutePath(filePattern))
			{
				docFile = new File(filePattern);
			}
			else
			{
				docFile = new File(ctx.Dir, filePattern); 
			}
			
			// The rule's document file replaces any from the meta document, whether or not it
			// exists yet.
			ctx.MetaDocument.setDocFile( new File[] {docFile} );

			if (docFile.isFile())
			{
				if (this.logger.isInfoEnabled()) this.logger.info("Document file found: " + docFile.getName());
				ctx.Dic.put("{$DocFileName}", docFile.getName());
				ctx.Dic.put("{$DocFileName.FullPath}", docFile.getPath());
			}
			else
			{
				if (this.logger.isInfoEnabled()) this.logger.info("Document file not found: " + docFile.getName());
				ret.MissingDocFiles.add(docFile.getName());
			}				
		}
		
		// Signature, preview and attachment arrays match the document file count; only index 0 is
		// filled below.
		int docFilesCount = ctx.MetaDocument.getDocFile() != null ? ctx.MetaDocument.getDocFile().length : 0;
		
		File[] sigFileNames = new File[docFilesCount];
		File[] prevFileNames = new File[docFilesCount];
		File[] attFileNames = new File[docFilesCount];
		
		filePattern = ctx.ImportRule.getSigFileName();
		if(filePattern != null && filePattern.length() > 0)
		{
			if (this.logger.isInfoEnabled()) this.logger.info("Checking for signature file ...");
			
			filePattern = (String)ctx.ExpressionParser.eval(filePattern, ctx.Dic);
			ctx.SigFile = new File(ctx.Dir, filePattern);
			if (ctx.SigFile.isFile())
			{
				if (this.logger.isInfoEnabled()) this.logger.info("Signature file found: " + ctx.SigFile.getName());
				ctx.Dic.put("{$SigFileName}", ctx.SigFile.getName());
				sigFileNames[0] = ctx.SigFile;
			}
			else
			{
				if (this.logger.isInfoEnabled()) this.logger.info("Signature file not found: " + ctx.SigFile.getName());
				ret.MissingSigFiles.add(ctx.SigFile.getName());
			}			
		}
		
		
		// A found attachment is added to the linked files, not to the attachment array, which
		// stays all null here.
		filePattern = ctx.ImportRule.getAttFileName();		
		if(filePattern != null && filePattern.length() > 0)
		{
			this.logger.info("Checking for attachment file ...");
			filePattern = (String)ctx.ExpressionParser.eval(filePattern, ctx.Dic);
			File attFile = new File(ctx.Dir, filePattern); 
			if (attFile.isFile())
			{
				if (ctx.MetaDocument.getLinkedFiles() == null)
					ctx.MetaDocument.setLinkedFiles(new ArrayList<File>());
				ctx.MetaDocument.getLinkedFiles().add(attFile); 
			}
			else
			{
				if (this.logger.isInfoEnabled()) this.logger.info("Attachment file not found: " + attFile.getName());
				ret.MissingAttFiles.add(attFile.getName());				
			}			
		}
		
		filePattern = ctx.ImportRule.getPreviewFileName();
		if(filePattern != null && filePattern.length() > 0)
		{
			if (this.logger.isInfoEnabled()) this.logger.info("Checking for preview file ...");
			filePattern = (String)ctx.ExpressionParser.eval(filePattern, ctx.Dic);
			if(filePattern != null && filePattern.length() > 0)
			{
				ctx.PreviewFile = new File(ctx.Dir, filePattern); 
				if (ctx.PreviewFile.isFile())
				{
					this.logger.info("Preview file found: " + ctx.PreviewFile.getName());
					ctx.Dic.put("{$PreviewFileName}", ctx.PreviewFile.getName());
					prevFileNames[0] = ctx.PreviewFile;
				}
				else
				{
					// A missing preview is required by default, and a PreviewFileRequired
					// expression can relax that. A missing required preview only fails the import
					// when the preview is to be stored as a document version.
					String fileRequiredExp = ctx.ImportRule.getPreviewFileRequired();
					boolean fileRequired = true;
					if (!TextUtils.isEmpty(fileRequiredExp))
					{
						fileRequired = ExpressionUtils.convertToBool(ctx.ExpressionParser.eval(fileRequiredExp, ctx.Dic));
					}
					if (fileRequired)
					{
						this.logger.info("Preview file not found: " + ctx.PreviewFile.getName());
						if (ctx.ImportRule.isPreviewAsDocVersion())
						{
							throw new Exception("Preview file not found, but necessary: " + ctx.PreviewFile.getName());
						}						
					}
				}
			}
		}			
		ctx.MetaDocument.setSigFile(sigFileNames);
		ctx.MetaDocument.setPreviewFile(prevFileNames);
		ctx.MetaDocument.setAttFile(attFileNames);
		
		if (ctx.MetaDocument.getLinkedFiles() != null && !ctx.MetaDocument.getLinkedFiles().isEmpty())
		{
			for (File linkedFile : ctx.MetaDocument.getLinkedFiles())
			{
				File absFile = linkedFile;
				// Relative linked files are looked up by name in the meta file's directory.
				if (!absFile.isAbsolute())
				{
					absFile = new File(ctx.MetaDocument.getFile().getParentFile(), absFile.getName());
				}
				if (!absFile.isFile())
				{
					if (this.logger.isWarnEnabled())
						this.logger.warn("Missing linked file " + absFile.toString());
					ret.MissingLinkFiles.add(absFile.getName());
				}
			}
		}
		File[] emptyFiles = ret.getEmptyFiles();
		File[] lockedFiles = ret.getLockedFiles();
		
		boolean filesMissing = ret.areFilesMissing();
		boolean filesEmpty = emptyFiles.length > 0;
		boolean filesLocked = lockedFiles.length > 0;
		
		if (filesMissing && this.logger.isWarnEnabled())
		{
			this.logger.warn("One or more linked or document files missing. Postponing document...");
			for (String file : ret.allMissingFiles()) 
			{
				this.logger.warn("File missing: " + file);
			}
		}
		if (filesEmpty && this.logger.isWarnEnabled())
		{
			this.logger.warn("One or more linked or document empty. Postponing document...");
			for (File file : emptyFiles) 
			{
				this.logger.warn("File empty: " + file.getName());
			}
		}
		if (filesLocked && this.logger.isWarnEnabled())
		{
			this.logger.warn("One or more linked or document locked. Postponing document...");
			for (File file : lockedFiles) 
			{
				this.logger.warn("File locked: " + file.getName());
			}
		}
		ctx.SkipDocument = filesMissing | filesEmpty | filesLocked;
		if (ctx.SkipDocument)
		{
			XMLImportActionException.ExceptionCode exCode = XMLImportActionException.ExceptionCode.DiscoverErrorTemporary;

			long metaFileAge = ctx.getMetaFileAgeInSeconds();
			long param = ctx.MaxFileAge;
			if (param > 0)
			{
				if (metaFileAge >= param)
				{
					exCode = XMLImportActionException.ExceptionCode.DiscoverErrorPermanent;
					
					if (ctx.ImportFileHandle != null)
					{
						ctx.ImportFileHandle.executeErrorAction(".errmissing");
					}
				}
			}
			// The exception is flagged temporary in both cases, so executeInternal logs a warning
			// and skips the generic error action; in the permanent case the ".errmissing" action
			// above has already run.
			throw new XMLImportActionException("discoverFiles not successful (" + exCode + ", AgeInSeconds := " + metaFileAge + ")", true, exCode) 
			{
				private static final long serialVersionUID = 1L;
			    {
			    	this.setDiscoverInfo(ret);
			    }
			};
		}
		return ret;	
	}
	
	
	/**
	 * Sets ctx.ParentGuid and extra ctx.ReferenceIds from the first source that applies: arc paths
	 * in the meta document, ELOAutoIndex mode, the rule's structure tree, or else the rule's
	 * structures. The first target becomes the parent and later ones become references.
	 */
	protected void processStructures(XMLImportContext ctx) throws RemoteException, Exception
	{
		if (this.logger.isInfoEnabled()) this.logger.info("Processing archiving structures ...");
		// In simulation the step is only recorded, and its events are not raised.
		if (ctx.hasSimGraph())
		{
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Parsing structures");
			return;
		}
		String stepName = null;
		stepName = "beforeProcessStructures";
		this.callEventMethod(ctx, stepName);
		if (ctx.SkipStep)
		{
			ctx.SkipStep = false;
			if (this.logger.isInfoEnabled())
				this.logger.info("Skipping archiving structures step. SkipStep := true");
			return;
		}
		
		if (ctx.MetaDocument.arcPaths().size() > 0)
		{
			int idx = 0;
			for (String arcPath : ctx.MetaDocument.arcPaths())
			{
				String targetId;
				arcPath = arcPath.trim();
				// A path wrapped in brackets loses its first and last characters.
				if (arcPath.startsWith("["))
				{
					arcPath = arcPath.substring(1, arcPath.length()-1);
				}
				targetId = ctx.IXWrapper.lookupRepositoryPath(arcPath, ctx.IXWrapper.getDefaultDelimiter(), true);
				if (idx == 0)
					ctx.ParentGuid = targetId;
				else
					ctx.ReferenceIds.add(targetId);
				idx ++;
			}
		}
		else if (ctx.ImportRule.getStructuresMode().compareToIgnoreCase("ELOAutoIndex") == 0)
		{
			String eloAutoIndex = ctx.ImportRule.getEloAutoIndex();
			if (eloAutoIndex == null || eloAutoIndex.length() == 0)
				eloAutoIndex = ctx.DocMask.getIndex();
			
			// Auto indexes are separated by '|'. A compiled path starting with the delimiter is
			// looked up as a path; otherwise it must read "KEY=value" and resolves to the first
			// object whose KEY holds that value, e.g. "NR=42" uses findFirstSord("NR", "42"). No
			// match is an error.
			String[] autoIndexes = eloAutoIndex.split("\\|");
			ELOArcPathCompiler apCompiler = new ELOArcPathCompiler();
			for (int i=0; i < autoIndexes.length; i++)
			{
				String arcPath = apCompiler.compile(autoIndexes[i], ctx.Sord);
				String targetId = null;
				if (arcPath.startsWith(ctx.IXWrapper.getDefaultDelimiter()))
				{
					targetId = ctx.IXWrapper.lookupRepositoryPath(arcPath, ctx.IXWrapper.getDefaultDelimiter(), true);
				}
				else
				{
					if (arcPath.contains("=") == false)
					{
						throw new Exception("Invalid auto index definition for doc mask " + autoIndexes[i]);
					}
					String[] searchParts = arcPath.split("\\=", 2);
					targetId = ctx.IXWrapper.findFirstSord(searchParts[0], searchParts[1], null);
					if (targetId == null || targetId.length() == 0)
					{
						throw new Exception("Cannot resolve automatic index [AutoIndex := " + autoIndexes[i] + ", ArcPath := " + arcPath + "]"); 
					}
				}
				// ParentGuid still "0" means no parent has been chosen yet.
				if (ctx.ParentGuid.compareTo("0") == 0)
					ctx.ParentGuid = targetId;
				else
					ctx.ReferenceIds.add(targetId);				
			}			
		}
		else if (ctx.ImportRule.getStructureTree().size() > 0)
		{
			// For structure elements carrying a business object mapping, beforeCheckin sets the
			// mask, fills the mapped keys, gives new keys (-1) their mask line ids, adds empty
			// keys for mask lines not yet present, and then raises onCreateUpdateStructure.
			ELOStructureElementHandler handler = new ELOStructureElementHandler()
			{
				@Override
				public void afterCheckin(ELOStructureElementContext eleCtx) throws Exception
				{
					callEventMethod(ctx, "afterCreateUpdateStructure", eleCtx);
				}

				@Override
				public void beforeCheckin(ELOStructureElementContext eleCtx) throws Exception
				{
					ELOStructureElement ele = eleCtx.getElement();
					Object omappingId = ele.getExtendedProperties().get("businessobjectmappingid");
					if (omappingId instanceof UUID)
					{
						Sord sord = eleCtx.getTargetSord();
						UUID mappingId = (UUID)omappingId;
						BusinessObjectMapping bom = ctx.ImportRule.businessObjectMappings().getById(mappingId);
						BusinessObject bo = ctx.ImportRule.businessObjects().getById(bom.getObjectID());
						boolean needsCheckin = false;
						// Without a mask name the mapping keeps the element's own mask.
						String maskName = bom.getMaskName() != null && bom.getMaskName().length() > 0 ? bom.getMaskName() : Integer.toString(sord.getMask());
						DocMask docMask = ctx.IXWrapper.getIx().ix().checkoutDocMask(maskName, new DocMaskZ(2251799813685249L), LockC.NO);
						if (bom.getMaskName() != null)
						{
							int maskId = docMask.getId();
							if (sord.getMask() != maskId)
							{
								sord.setMask(maskId);
								needsCheckin = true;
							}
						}
						ArrayList<ObjKey> objKeyList = new ArrayList<ObjKey>();
						if (sord.getObjKeys() != null)
						{
							objKeyList.addAll(Arrays.asList(sord.getObjKeys()));
						}
						
						
						for (BusinessObjectPropertyMapping bopm : bom.getPropertyMappings())
						{
							BusinessObjectProperty prop = bo.getProperties().getById(bopm.getPropertyID());
							String keyName = bopm.getExportMapping();
							String importMapping = bopm.getImportMapping();
							// Without an import mapping the value is read from
							// "{BusinessObject.Property}", which executeInternal placed in Dic.
							if (importMapping == null || importMapping.length() == 0)
							{
								importMapping = "{" + bo.getName() + "." + prop.getName() + "}";
							}
							String keyVal = evalSingleVal(importMapping, ctx, null, null);
							ObjKey okeyTarget = null;
							for (ObjKey okey : objKeyList)
							{
								if (okey.getName().equalsIgnoreCase(keyName))
								{
									okeyTarget = okey;
									break;
								}
							}
							if (okeyTarget == null)
							{
								okeyTarget = new ObjKey();
								okeyTarget.setId(-1);
								okeyTarget.setName(keyName);
								objKeyList.add(okeyTarget);
							}
							// A value in "¶¶a¶b" form becomes separate data entries; null gives no
							// data at all.
							okeyTarget.setData(keyVal == null ? new String[0] : eloSplitString(keyVal));
							needsCheckin = true;
						}
						for (ObjKey objKey : objKeyList)
						{
							if (objKey.getId() == -1)
							{
								for (DocMaskLine dml : docMask.getLines())
								{
									if (dml.getKey().equalsIgnoreCase(objKey.getName()))
									{
										objKey.setId(dml.getId());
										break;
									}
								}
							}
						}
						
						// The Sord is completed with an empty key for every mask line, so the key
						// list matches the mask.
						for (DocMaskLine dml : docMask.getLines())
						{
							boolean foundKey = false;
							for (ObjKey objKey : objKeyList)
							{
								if (dml.getId() == objKey.getId())
								{
									foundKey = true;
									break;
								}
							}
							if (!foundKey)
							{
								ObjKey okeyTarget = new ObjKey();
								okeyTarget.setId(dml.getId());
								okeyTarget.setName(dml.getKey());
								okeyTarget.setData(new String[0]);
								objKeyList.add(okeyTarget);
							}
						}
						sord.setObjKeys(objKeyList.toArray(new ObjKey[0]));
						eleCtx.setNeedsCheckin(needsCheckin);
						callEventMethod(ctx, "onCreateUpdateStructure", eleCtx);
					}
				}
			};
			
			// With an ArcPathList from scripting, the first character of each path is its
			// delimiter, e.g. "/A/B" uses '/'; empty entries are skipped and do not advance idx.
			if (ctx.ArcPathList.size() > 0)
			{
				if (logger.isInfoEnabled()) logger.info("Creating structure using arc path list from scripting ...");
				int idx = 0;
				for (int i=0; i < ctx.ArcPathList.size(); i++)
				{
					String arcPath = ctx.ArcPathList.get(i);
					String arcPathParentId = ELOFtpGlobals.SPECIAL_FOLDER_ARCROOT;
					String delimiter = null;
					if (arcPath != null && arcPath.length() > 0)
					{
						delimiter = arcPath.substring(0, 1);
						String targetId = ctx.IXWrapper.createRepositoryPath(arcPath, delimiter);
						if (idx == 0)
						{
							ctx.ParentGuid = targetId;
						}
						else
						{
							ctx.ReferenceIds.add(targetId);
						}
						idx++;
					}
				}	
			}
			else
			{
				if (logger.isInfoEnabled()) logger.info("Creating structure using structure generator ...");
				ELOStructureGenerator sgenerator = new ELOStructureGenerator(ctx.IXWrapper, null, handler);
				sgenerator.generate(ctx.ImportRule.getStructureTree(), ctx.Dic);

				Set<String> keySet = sgenerator.getReferences().keySet();
				String[] resIdArray = keySet.toArray(new String[0]);
				int startIndex = 0;
				
				// The generator's parent id wins; otherwise the first reference becomes the parent
				// and the rest, in key set order, become references.
				if (sgenerator.getParentId() != null)
				{
					ctx.ParentGuid = sgenerator.getParentId();
				}
				else if (resIdArray.length > 0)
				{
					ctx.ParentGuid = resIdArray[startIndex++];
				}
				
				for (int i = startIndex; i < resIdArray.length; i++)
				{
					ctx.ReferenceIds.add(resIdArray[i]);
					
				}	
				
			}
		}
		else
		{
			for (XMLStructure structure : ctx.ImportRule.structures())
			{
				String arcPath;
				String sortModeStr;
				String targetId;
				// Each element's display name expression gives one path level, e.g. levels
				// "Invoices" and "North" with delimiter '¶' give "¶Invoices¶North".
				String[] parts = new String[structure.size()];
				String[] sortModes = new String[structure.size()];
				for (int i = 0; i < structure.size(); i++)
				{
					XMLStructureElement element = structure.get(i);
					String displayName = element.getDisplayName();
					parts[i] = ctx.ExpressionParser.eval(displayName, ctx.Dic).toString();
					sortModes[i] = "" + element.getSortMode();
				}
				arcPath = ctx.IXWrapper.getDefaultDelimiter() + ExpressionUtils.join(parts, ctx.IXWrapper.getDefaultDelimiter());
				sortModeStr = ctx.IXWrapper.getDefaultDelimiter() + ExpressionUtils.join(sortModes, ctx.IXWrapper.getDefaultDelimiter());
				targetId = ctx.IXWrapper.lookupRepositoryPath(arcPath, ctx.IXWrapper.getDefaultDelimiter(), true);
				if (ctx.ParentGuid.compareTo("0") == 0)
					ctx.ParentGuid = targetId;
				else
					ctx.ReferenceIds.add(targetId);
			}			
		}
		stepName = "afterProcessStructures";
		this.callEventMethod(ctx, stepName);
	}
	
	/**
	 * Evaluates the rule variables for eventName (null for the general pass), with the file
	 * handle's variables ahead of them, and stores each non-null result as "<name>" in Dic, so
	 * later variables can use earlier ones. Expression results keep their native type, so an array
	 * stays an array. Errors are logged per variable.
	 */
	protected void processVariables(XMLImportContext ctx, String eventName) throws Exception
	{
		String message = "Processing variables ";
		if (eventName != null)
			message += "for event " + eventName;
		
		XMLVariableCollection vars = ctx.ImportRule.variables().filter(eventName);
		// The variables a handle brings (an automation service action's <variables>) come first.
		if (ctx.ImportFileHandle != null && ctx.ImportFileHandle.getVariables() != null)
			vars.addAll(0, ctx.ImportFileHandle.getVariables().filter(eventName));
		message += ", count := " + vars.size() + "...";
		this.logger.info(message);
		
		SimulationObject variablesSim = null;
		if (ctx.hasSimGraph())
		{
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep(message);
			variablesSim = ctx.SimulationStep.addObject("variables");
		}
		
		// Only the general pass raises before/afterProcessVariables; for an event name this avoids
		// a loop through callEventMethod.
		if (eventName == null)
		{
			callEventMethod(ctx, "beforeProcessVariables");
		}
		
		for (XMLVariable var : vars)
		{
			SimulationItem varExpr = variablesSim != null ? variablesSim.addData(var.getName()) : null;
			Object varVal = null;
			try
			{
				String joinPrefix = "¶¶";
				if (var.getValue().startsWith("!") || ELOIXExpressionParser.isExpression(var.getValue()))
				{
					String evalTerm = var.getValue();
					boolean castAsString = false;
					if (castAsString == false)
					{
						EvalExpressionResult res = this.evalExpressionDetail(evalTerm, ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument);
						varVal = res.NativeObject;
					}
					else
					{
						varVal = this.evalExpression(evalTerm, ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument,"¶", joinPrefix);
					}
				}
				else 
				{
					varVal = var.getValue();
				}
				if (varVal != null)
				{
					String varName = "<" + var.getName() + ">";
					if (this.logger.isInfoEnabled()) this.logger.info("Putting variable " + varName + " --> " + varVal);
					ctx.Dic.put("<" + var.getName() + ">", varVal);
					if (varExpr != null) varExpr.setValue(varVal);
				}
			}
			catch (Exception ex)
			{
				if (this.logger.isWarnEnabled()) this.logger.warn("Error processing variable " + var.getName() + ":", ex);
				if (varExpr != null) varExpr.setException(ex);
			}
		}
		if (eventName == null)
		{
			callEventMethod(ctx, "afterProcessVariables");
		}
	}
	
	/**
	 * Version number and comment are rule expressions with arrays joined by '¶' and no prefix;
	 * without them the context keeps its current values.
	 */
	protected void processVersionInfo(XMLImportContext ctx) throws Exception
	{
		logger.info("Processing version information ...");
		if (ctx.ImportRule.getVersionNumber() != null && ctx.ImportRule.getVersionNumber().length() > 0)
		{
			ctx.VersionNumber = this.evalExpression(ctx.ImportRule.getVersionNumber(), ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument, "¶","");
		}
		if (ctx.ImportRule.getVersionComment() != null && ctx.ImportRule.getVersionComment().length() > 0)
		{
			ctx.VersionComment = this.evalExpression(ctx.ImportRule.getVersionComment(), ctx.ExpressionParser, ctx.Dic, ctx.MetaDocument, "¶","");
		}
	}
    /**
     * An empty DocumentGuid means a new object. Folders are checked in and each document file is
     * stored as a child document; documents store each file as a version, with attachments, and
     * automated objects are checked in as they are. The object is then moved to its parent, and
     * preview and references follow. A set DocumentGuid only adds files as new versions. Linked
     * files, afterCommitDocActions and workflows follow in both cases.
     */
    protected void commitDocActions(XMLImportContext ctx) throws Exception
	{
		if (logger.isInfoEnabled()) logger.info("Committing document actions ...");
		if (ctx.hasSimGraph())
		{
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Checkin actions");
			return;
		}
		callEventMethod(ctx, "beforeCommitDocActions");
		
		if (ctx.DocumentGuid.length() == 0)
		{
			String itemType = ctx.ImportRule.isFolder() ? "folder" : "document";
			if (logger.isInfoEnabled()) logger.info("Archiving new " + itemType + "...");
			int iParentId = 0;
			// ParentGuid "0" keeps parent id 0; any other GUID is turned into its numeric id.
			if (!ctx.ParentGuid.equalsIgnoreCase("0"))
			{
				iParentId = ctx.IXWrapper.getSordId(ctx.ParentGuid);
			}
			if (logger.isInfoEnabled()) logger.info("Setting parent id to " + iParentId);
			// Only Sords without an id get the parent directly; objects that already exist are
			// moved further below.
			if (ctx.Sord.getId() <= 0)
				ctx.Sord.setParentId(iParentId);
			
			
			if (ctx.ImportRule.isFolder() == true)
			{
				// A new folder's type follows its parent's: parent type + 1, except for the two
				// parent types handled first.
				if (ctx.NewFolder && iParentId > 0)
				{
					int type = ctx.IXWrapper.getSordType(ctx.ParentGuid);
					if (type > 0)
					{
						if (type == 9999)
						{
							ctx.Sord.setType(1);
						}
						else if (type == 253)
						{
							ctx.Sord.setType(type);
						}
						else
						{
							ctx.Sord.setType(type + 1);						
						}
					}
				}
				ctx.IXWrapper.getIx().ix().checkinSord(ctx.Sord, EditInfoC.mbSordDocAtt.getSordZ(), LockC.YES);
				ctx.DocumentGuid = ctx.Sord.getGuid();
			}			
			
			if (ctx.MetaDocument.getDocFile() != null)
			{
				for (int i=0; i < ctx.MetaDocument.getDocFile().length; i++)
				{
					if (ctx.ImportRule.isFolder() == true)
		    		{
						File docFile = ctx.MetaDocument.getDocFile()[i];
						File sigFile = ctx.MetaDocument.getSigFile()[i];
		    			
		    			String iDate = ctx.Sord.getIDateIso();
		    			String xDate = ctx.Sord.getXDateIso();
		    			String parentGuid = ctx.CheckoutID;
		    			String aclItems = null;
		    			String maskId = "(E10E1000-E100-E100-E100-E10E10E10E30)";
		    			
		    			// Child documents go below the checked-out object, or below the folder
		    			// just stored.
		    			if (TextUtils.isBlank(parentGuid))
		    				parentGuid = ctx.DocumentGuid;
		    			
		    			// The rule's ChildDocType replaces the fixed default mask id.
		    			if (!TextUtils.isBlank(ctx.ImportRule.getChildDocType()))
		    				maskId = ctx.ImportRule.getChildDocType();
		
		    			if (this.log.isInfoEnabled()) this.log.info("Archiving document file " + docFile.getName() + " as child document [MaskId := " + maskId + ", ParentId := " + parentGuid + "] ...");
		    			String baseName = FilenameUtils.getBaseName(docFile.getName());
		    			String newDocId = ctx.IXWrapper.storeDocument(docFile, sigFile, baseName, null, iDate, xDate, maskId, new String[0], new String[0], parentGuid, aclItems);
		    			ctx.ChildDocIdList.add(newDocId);
		    		}
		    		else
		    		{
						ctx.DocumentGuid = ctx.IXWrapper.storeDocumentVersion(null, ctx.MetaDocument.getDocFile()[i], ctx.MetaDocument.getSigFile()[i], ctx.VersionNumber, ctx.VersionComment, ctx.EditInfo);
						if (ctx.MetaDocument.getAttFile()[i] != null)
						{
							ctx.IXWrapper.addAttachment(ctx.DocumentGuid, ctx.MetaDocument.getAttFile()[i].getPath());
						}
		    		}
				}
			}		
			
			// A checked-out object that got no stored file is checked in as it is, and its GUID
			// becomes the document id.
			if (TextUtils.isEmpty(ctx.DocumentGuid) && !TextUtils.isEmpty(ctx.CheckoutID))
			{
				if (log.isInfoEnabled()) log.info ("Checkin of automated object " + ctx.CheckoutID);				
				ctx.IXWrapper.getIx().ix().checkinSord(ctx.Sord, EditInfoC.mbSordDocAtt.getSordZ(), LockC.YES);
				ctx.DocumentGuid = ctx.Sord.getGuid();
			}
			
			// The move only happens for a real parent (> 0) that differs from the object's current
			// one; ACL copy and linked object moves depend on it.
			if (iParentId != ctx.Sord.getParentId() && iParentId > 0)
			{
				ctx.IXWrapper.moveObject(ctx.DocumentGuid, Integer.toString(iParentId));
			
				if (iParentId > 0 && ctx.ImportRule.isTransportACL())
				{
					ctx.IXWrapper.copyACL(Integer.toString(iParentId), ctx.DocumentGuid);
				}
				
				if (iParentId > 0 && ctx.ImportRule.isMoveLinkedObjects())
				{
					if (logger.isInfoEnabled()) logger.info("Moving linked objects for object " + ctx.DocumentGuid);
					ctx.IXWrapper.moveLinkedObjects(ctx.DocumentGuid, null);
				}
			}
			
			if (ctx.PreviewFile != null && ctx.PreviewFile.isFile())
			{
				if (!ctx.ImportRule.isPreviewAsDocVersion())
				{
					ctx.IXWrapper.storeDocumentPreview(ctx.DocumentGuid, ctx.PreviewFile.getPath());
				}
				else
				{
					ctx.IXWrapper.storeDocumentVersion(ctx.DocumentGuid, ctx.PreviewFile, ctx.SigFile, "1.0", "Auto-Generated Preview");
				}
			}
			if (logger.isInfoEnabled())
			{
				if (!TextUtils.isEmpty(ctx.CheckoutID))
				{
					logger.info("Handled existing document/folder through automation logic with id := " + ctx.CheckoutID);						
				}
				else
				{
					logger.info("Document/folder archived with id := '" + ctx.DocumentGuid +"'");						
				}
			}
			
			// A failing reference is logged and does not fail the import.
			if (ctx.ReferenceIds.size() > 0)
			{
				if (logger.isInfoEnabled()) logger.info("Total number of references: " + ctx.ReferenceIds.size());
				for (String refTargetId : ctx.ReferenceIds)
				{
					try
					{
						ctx.IXWrapper.createReference(ctx.DocumentGuid, refTargetId);
						if (logger.isInfoEnabled()) logger.info("Reference created to parent id " + refTargetId);
					}
					catch (Exception ex)
					{
						if (logger.isErrorEnabled()) logger.error("Unable to create reference to parent id " + refTargetId + ": ", ex);
					}
				}
			}
		}
		else
		{
			if (ctx.MetaDocument.getDocFile() != null)
			{
				for (int i=0; i < ctx.MetaDocument.getDocFile().length; i++)
				{
					ctx.IXWrapper.storeDocumentVersion(ctx.DocumentGuid, ctx.MetaDocument.getDocFile()[i], ctx.MetaDocument.getSigFile()[i], "", "");
					if (ctx.MetaDocument.getAttFile()[i] != null)
					{
						ctx.IXWrapper.addAttachment(ctx.DocumentGuid, ctx.MetaDocument.getAttFile()[i].getPath());
					}
				}
			}	
			if (ctx.ImportRule.getCalcMetaMD5())
			{
				ctx.IXWrapper.setKeywordingFormElement(ctx.DocumentGuid, ctx.ImportRule.getMetaMD5FieldName(), ctx.MetaMD5);
			}
		}
		
		// Linked files are stored with mask "0" under the object's actual parent, linked to the
		// object and deleted. A failure renames the file to "ERRLINK_<guid>_<name>" in place.
		if (ctx.MetaDocument.getLinkedFiles() != null && !ctx.MetaDocument.getLinkedFiles().isEmpty())
		{
			String actualParentId = ctx.IXWrapper.getParentID(ctx.DocumentGuid);
			for (File linkedFile : ctx.MetaDocument.getLinkedFiles())
			{
				File absLinkFile = linkedFile;
				if (!absLinkFile.isAbsolute())
				{
					absLinkFile = new File(ctx.MetaDocument.getFile().getParentFile(), absLinkFile.getName());
				}
				logger.info("Storing associated linked file " + linkedFile.getName() + "..." );
				try
				{
					String linkedFileDocId = ctx.IXWrapper.storeDocument(absLinkFile, null, linkedFile.getName(), "", "", "", "0", null, null, actualParentId, "");
					logger.info("Linked document stored with ID := " + linkedFileDocId);
					ctx.IXWrapper.addLink(linkedFileDocId, ctx.DocumentGuid);
					absLinkFile.delete();
				}
				catch (Exception ex)
				{
					logger.warn("Error while storing associated file " + linkedFile.getName());
					File errFileName = new File(absLinkFile.getParentFile(), "ERRLINK_" + ctx.DocumentGuid + "_" + linkedFile.getName());
					absLinkFile.renameTo(errFileName);
				}
			}			
		}
		
		callEventMethod(ctx, "afterCommitDocActions");
		// Workflows start only after the object, its references and links exist, and they run on
		// DocumentGuid.
		this.executeWorkflowActions(ctx, ctx.DocumentGuid, ctx.IXWrapper, ctx.ImportRule, ctx.ExpressionParser, ctx.Dic);

		if (logger.isInfoEnabled()) logger.info("Document stored successfully with id " + ctx.DocumentGuid);
	}
	
    /**
     * Writes database records through CSVImportAction for every enabled CSV setting on one
     * connection in one transaction, committed after all settings and rolled back and rethrown on
     * any failure. A setting with a metadata table name writes one record per table row; others
     * write one record from Dic. Import mode UPDATE updates records; any other mode inserts.
     */
    protected void processDatabaseExports(XMLImportContext ctx) throws Exception
	{
    	SimulationObject recordsSimObject = null;
		if (ctx.hasSimGraph())
		{
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Database exports");
			recordsSimObject = ctx.SimulationStep.addObject("records");
			return;
		}
		// Nothing is exported when no settings exist or the first one is empty, whatever the later
		// settings hold.
		if (ctx.ImportRule.csvimportsettings() == null || ctx.ImportRule.csvimportsettings().isEmpty() || ctx.ImportRule.csvimportsettings().get(0).isEmpty())
			return;
		
		boolean hasCheckoutId = ctx.hasCheckoutId();
		String docId = hasCheckoutId ? ctx.CheckoutID : ctx.DocumentGuid;
		
		if (logger.isInfoEnabled()) logger.info("Processing database exports for document id " + docId + "(HasCheckoutId:="+hasCheckoutId+")...");
		// A numeric id is taken as object id and its GUID is looked up; any other value is taken
		// as GUID and its id is looked up. Both forms end up in Dic.
		if (ExpressionUtils.isNumeric(docId))
		{
			Integer idocid = Integer.parseInt(docId);
			ctx.Dic.put("{$Sord.guid}", ctx.IXWrapper.getSordGuid(idocid));
			ctx.Dic.put("{$Sord.id}", docId);
		}
		else
		{
			ctx.Dic.put("{$Sord.guid}", docId);
			ctx.Dic.put("{$Sord.id}", ctx.IXWrapper.getSordId(docId));
		}
		CSVImportAction csvImport = new CSVImportAction();
		csvImport.setSettings(ctx.ImportRule.csvimportsettings().get(0));
		ELOJdbcBase dbConnection = csvImport.openConnection(ctx.ImportDir);
		// Auto-commit is switched off so that the records of all settings commit or roll back
		// together.
		dbConnection.getConnection().setAutoCommit(false);
		try
		{
			for (CSVImportSettings csvSettings : ctx.ImportRule.csvimportsettings())
			{
				if (csvSettings.isEmpty() || !csvSettings.isEnabled())
					continue;

				ExpressionDictionary refDic = ctx.Dic;
				csvImport.setSettings(csvSettings);
				// Each table row gets a fresh dictionary holding {$Sord.guid}, {$Sord.id},
				// {$Index} and {$RowIndex} (both zero-based), the row's columns as "{column}", and
				// every "<variable>" from Dic.
				if (csvSettings.getMetadataTableName() != null && csvSettings.getMetadataTableName().length() > 0)
				{
					XMLMetaTable table = ctx.MetaDocument.tables().get(csvSettings.getMetadataTableName());
					if (table != null)
					{
						int rowIndex = 0;
						for (XMLMetaTableRow row : table.rows())
						{
							refDic = new ExpressionDictionary();
							refDic.put("{$Sord.guid}", ctx.Dic.get("{$Sord.guid}"));
							refDic.put("{$Sord.id}", ctx.Dic.get("{$Sord.id}"));
							refDic.put("{$Index}", rowIndex);
							refDic.put("{$RowIndex}", rowIndex);
							for (String colName : table.fieldNames())
							{
								String fieldValue = (String) row.keys().get(colName);
								refDic.put("{" + colName + "}", fieldValue);
							}
							for (Map.Entry<String, Object> entry : ctx.Dic.entrySet())
							{
								if (entry.getKey().startsWith("<"))
								{
									refDic.put(entry.getKey(), entry.getValue());
								}
							}
							if ("UPDATE".equalsIgnoreCase(csvSettings.getImportMode()))
							{
								csvImport.updateRecord(refDic, dbConnection);
							}
							else
							{
								csvImport.importRecord(refDic, dbConnection);
							}
							rowIndex++;
						}
					}						
				}
				else
				{
					if ("UPDATE".equalsIgnoreCase(csvSettings.getImportMode()))
					{
						csvImport.updateRecord(refDic, dbConnection);
					}
					else
					{
						csvImport.importRecord(refDic, dbConnection);
					}
				}
			}
			dbConnection.getConnection().commit();
		}
		catch (Exception ex)
		{
			if (logger.isErrorEnabled()) logger.error("Error processing database exports: ", ex);
			dbConnection.getConnection().rollback();
			throw ex;
		}
		finally
		{
			if (dbConnection != null)
			{
				try
				{
					dbConnection.close();
				}
				catch (Exception ex)
				{
					ex.hashCode();
				}
			}
		}
		
	}

    /**
     * Set at the start of every executeInternal call from importDir; holds the rule definition and
     * parser caches.
     */
    private XMLImportEnvironment xmlImportEnvironment = null;
    
    protected File outputDir = null;
    
    /**
     * Loaded on first use of a metaformatid and kept for later runs of this instance.
     */
    protected XMLMetaDocumentFormatRegistry formatRegistry = null;

    /**
     * Files given by the caller; null means the import directory is scanned instead.
     */
    protected ArrayList<File> inputFiles = null;
	
	private XMLImportFileHandle[] importFileHandles = null;

	
    protected boolean simulationMode = false;
	
}
