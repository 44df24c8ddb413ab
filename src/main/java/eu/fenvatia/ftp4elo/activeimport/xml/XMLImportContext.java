package eu.fenvatia.ftp4elo.activeimport.xml;

import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.KeywordsDynamicInfo;
import de.elo.ix.client.KeywordsDynamicResult;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.utils.net.RemoteException;

import eu.fenvatia.elo.easyapi.ELOIXExpressionParser;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.ELOJdbcBase;
import eu.fenvatia.elo.easyapi.ELOSord;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.ELOFtpIXConfig;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationGraph;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationStep;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;

public class XMLImportContext {
  public XMLImportEvents		Events							= new XMLImportEvents();
  public XMLImportAutomationRule AutomationRule					= null;
	public String							DataServiceURL			= "";					// data service URL
  public String							PrimaryKeyVal		    = "";					// primary key value
  public String[]						PrimaryKeyValues		= null;					// multiple primary key values
  public String[]						PrimaryKeyNames			= null;					// multiple primary key names
  public String							PrimaryKeyShortName     = null;					// short name
  public String							MetaMD5			    	= "";					// MD5 build from metadata			
  public XMLIndexCollection				IndexVals		        = new XMLIndexCollection();	// index values
  public XMLIndexCollection				MapVals		            = new XMLIndexCollection();	// map values
  public ArrayList<String>				ArcPathList		        = new ArrayList<String>();	// a list of archive paths for this document
  public ELOIXExpressionParser			ExpressionParser;
  public Integer						MaxFileAge			    = null;					// maximum age of the meta document in seconds
  public XMLImportFileHandle			ImportFileHandle;
  public XMLImportRule					ImportRule;
  public ImportDir						ImportDir;
  public XMLMetaDocument				MetaDocument;
  public ExpressionDictionary           Dic;
  public Sord                           Sord;
  public boolean						NewDocument	           				= false; // true if a document has to be created online
  public boolean						NewFolder		        			= false; // true if a folder has to be created online
  public String							CheckoutID                          = null; // the ID for checked out document
  public DocMask						DocMask                             = null; // the mask where the document belongs to
  public Date							IDate                               = null;	// indexing date for the current node
  public EditInfo						EditInfo;			    			// curent ELO Edit Info
  public String                         MaskName;							// name of the profile to be applied to the sord
  public ELOIXWrapper					IXWrapper;
  public boolean						SkipDocument			            = false; // if set to true, the document is skipped
  public boolean						SkipStep			                = false; // if set to true, than the next import rule will be applied
  public File							PreviewFile			                = null;	// the file for the document preview
  public File							SigFile			                    = null;	// the file for the signature file
  public ArrayList<String>				ReferenceIds		                = new ArrayList<String>();	// the reference IDs for the document
  public String                         ParentGuid		                    = "0";		// if the parent guid is specified in the document, it will be taken here
  public File							Dir			                        = null;		// the dir of the import file handle (or the automation rule)
  public boolean                        IgnoreDocGuid                       = false;	// set to true for CSV entries that have documents with a DOCGUID in there
  public String                         DocumentGuid                        = "";		// set for XML based property documents. Normally empty
  public boolean						SimulationMode		        		= false;	// true if the simulation mode is selected
  public SimulationGraph				SimulationGraph;		        			// the graph (only set in case of simulation)
  public SimulationStep					SimulationStep;		        				// the current edge (only set in case of simulation)
  public boolean						CSVOnly			                    = false;	// true if import is only CSV based
  public Date							XDate			                    = new Date(); // Date for version
  public String							VersionComment		                = "";		// version comment for starting workflow
  public String							VersionNumber		                = "";		// version number for starting workflow
  public Date							ExpiryDate		                    = null;   // Expiry date. Empty if no expiry date
  public BusinessObjectMapping			BusinessObjectMapping               = null;	// the elo type (business object) for the document to be imported
  public ELOFtpIXConfig					SAPRepository                       = null;
  public ArrayList<XMLWorkflowInstance>	WorkflowList                        = new ArrayList<XMLWorkflowInstance>();
  public boolean						IsObjectLocked	                    = false;			// true if the object is locked
  public HashMap<String, ELOJdbcBase>	DataSourceConnectionList            = new HashMap<String, ELOJdbcBase>();	// list of data source connections
  public ArrayList<String>				ChildDocIdList		                = new ArrayList<String>();	// IX:IDs of documents that are the children of the current import file handle
  public SAPKeywordingBuilder			SAPKeywording                       = null;
	
  public XMLImportContext(){
    // The builder gets this context, so it is created after the field defaults are set.
    this.SAPKeywording	= new SAPKeywordingBuilder(this);
  }
  public String callHttp(String URL,String method,String username,String password,Map<String,String>args)throws UnsupportedEncodingException, IOException,URISyntaxException{
    UsernamePasswordCredentials		credentials	= null;
    CredentialsProvider cp	= null;
    HttpClientBuilder builder	= null;
    // Credentials are attached only for a non-empty user name and then apply to any host and
    // realm.
    if (null != username&&username.length()>0){
      credentials	= new UsernamePasswordCredentials(username,password);
      cp			= new BasicCredentialsProvider();
      cp.setCredentials(AuthScope.ANY,credentials);
      builder		= HttpClientBuilder.create().setDefaultCredentialsProvider(cp);
    } else{
      builder		= HttpClientBuilder.create();
    }
    try(CloseableHttpClient httpclient=builder.build()){
      HttpPost post = null;
      HttpGet get	= null;
      if (method.equalsIgnoreCase("POST")){
        post	= new HttpPost(URL);
        if (args!=null){
          List<NameValuePair>	urlParameters	= new ArrayList<NameValuePair>();
          for (Map.Entry<String,String>arg:args.entrySet()){
            urlParameters.add(new BasicNameValuePair(arg.getKey(),arg.getValue()));
          }
          // POST arguments are sent as a form-encoded body, while GET arguments are appended to
          // the query string.
          post.setEntity(new UrlEncodedFormEntity(urlParameters));
        }
      } else
        if (method.equalsIgnoreCase("GET")){
        get	= new HttpGet(URL);
        if (args!=null){
          URIBuilder	ub	= new URIBuilder(get.getURI());
          for (Map.Entry<String,String>arg:args.entrySet()){
            ub.addParameter(arg.getKey(),arg.getValue());
          }
          get.setURI(ub.build());
        }
      }
      // The POST request wins if it was built; otherwise the GET request is sent.
      HttpResponse response	= httpclient.execute((post!=null)?(HttpUriRequest)post:get);
      BufferedReader rd	= new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
      StringBuilder	result= new StringBuilder();
      String line	= "";
      // readLine drops the line breaks, so a response of "a\nb" comes back as "ab".
      while ((line=rd.readLine())!=null){
        result.append(line);
      }
      return result.toString();
    }
  }
  /**
   * close all data source connections managed by data source objects.
   */
  public void close(){
    // Each connection is closed in its own try block, so one failing close does not stop the
    // others. The map is emptied afterwards even if closes failed.
    for (Map.Entry<String,ELOJdbcBase>ds:DataSourceConnectionList.entrySet()){
      try{
        ELOJdbcBase ej	= ds.getValue();
        ej.close();
      }catch (Exception xe){}
    }
    DataSourceConnectionList.clear();
  }
  public File getConfigDir(){
    return ELOFtpGlobals.ConfigDir;
  }
  /**
   * Returns the guid of the current mask
   * @return	the guid of the current mask
   */
  public String getMaskGuid(){
    // Without a mask, null is returned rather than an empty GUID.
    if (DocMask!=null){
      return DocMask.getGuid();
    }
    return null;
  }
  /**
   * Returns the names of all entries of the dictionary
   * @return	a comma separated string with all names
   */
  public String getMetaKeyNames(){
    ArrayList<String>	ret	= new ArrayList<String>();
    // The returned names keep their brace, bracket or angle prefixes. Dic must be set before
    // calling this.
    for(Map.Entry<String,Object>dic:Dic.entrySet()){
      ret.add(dic.getKey());
    }
    return String.join(",",ret);
  }
  /**
   * Returns the value of a meta data key which has been read before from meta data. The value might be null. 
   * If the value is not found in the meta data list, null will be returned too.
   * @param varName the name of the variable
   * @return		the value or null
   */
  public Object getMetaKey(String varName){
    return getMetaKey(varName,null);
  }
  /**
   * Returns the value of a meta data key which has been read before from meta data. The value might be null.
   * @param varName		the name of the variable
   * @param def	the default value (used if variable is not found)
   * @return			the value or null
   */
  public Object getMetaKey(String varName,Object def){
    // The default is also returned when the key is absent. A key stored with a null value returns
    // null instead.
    Object		ret	= def;
    // Names already wrapped in braces or brackets are looked up as given. Bare names try "{name}"
    // first, then "[name]". The lookup lowercases the name, so only entries stored under lowercase
    // keys are found.
    if (varName.startsWith("{")||varName.startsWith("[")){
      if (Dic.containsKey(varName.toLowerCase())){
        ret	= Dic.get(varName.toLowerCase());
			}
    } else{
      if (Dic.containsKey("{"+varName.toLowerCase()+"}")){
        ret	= Dic.get("{"+varName.toLowerCase()+"}");
      } else if (Dic.containsKey("["+varName.toLowerCase()+"]")){
        ret	= Dic.get("["+varName.toLowerCase()+"]");
      }
    }
    return ret;
  }
  /**
   * Sets the value of a meta data key.
   * @param varName	the name of the meta data
   * @param value	the value (can also be null)
   */
  public void setMetaKey(String varName,Object value){
    // The name is wrapped in braces but not lowercased.
    Dic.put("{"+varName+"}",value);
  }
  /**
   * appends an ObjKey value (only if not already exists).
   * @param keyName	the name of the object key
   * @param value	the value if the object key (if not already existing)
   */
  public void appendToObjKey(String keyName,String value){
    for (ObjKey objKey:Sord.getObjKeys()){
      // Every ObjKey whose name matches case-insensitively gets the value. If no key matches,
      // nothing is created.
      if (objKey.getName().equalsIgnoreCase(keyName)){
        ArrayList<String>	data	= new ArrayList<String>();
        if (objKey.getData()!=null){
          data.addAll(Arrays.asList(objKey.getData()));
				}
        boolean	found			= false;
        // The duplicate check ignores case and skips null entries. For example, appending "abc" to
        // ["ABC"] leaves the data unchanged.
        for (int i = 0;i<data.size();i++){
          String	s	= data.get(i);
          if (s!=null){
            if (s.equalsIgnoreCase(value)){
              found					= true;
              break;
            }
          }
        }
        if (!found){
          data.add(value);
        }
        objKey.setData(data.toArray(new String[0]));
      }
    }
  }
  /**
   * Sets an object key but only one value<br>
   * If you gave a null or empty value and key exists then it will be removed<br>
   * If key does not exists, it will be created with the value.
   * @param keyName	the name of the ObjKey
   * @param value	the value
   */
  public void setObjKey(String keyName,String value){
    boolean	found				= false;
    ArrayList<ObjKey>	alKeys			= new ArrayList<ObjKey>();
    alKeys.addAll(Arrays.asList(Sord.getObjKeys()));
    ObjKey	ko	= null;
    for (ObjKey objKey:alKeys){
      // All keys matching by name get the single value, but ko keeps only the last match. Only
      // that one is removed when the value is empty.
      if (objKey.getName().equalsIgnoreCase(keyName)){
        objKey.setData(new String[]{value});
        found					= true;
				ko						= objKey;
      }
    }
    // A missing key is created even for a null or empty value. It is stored as a one-element array
    // holding that value.
    if (!found){
      ObjKey objKey	= new ObjKey();
      objKey.setName(keyName);
      objKey.setData(new String[]{value});
      alKeys.add(objKey);
      Sord.setObjKeys(alKeys.toArray(new ObjKey[0]));
    } else{
      if (value==null||value.length()==0){
        alKeys.remove(ko);
				Sord.setObjKeys(alKeys.toArray(new ObjKey[0]));
      }
    }
  }
  /**
   * Calls the ELO application server over HTTP
   * @param asURLBase	the base of the server (e.g. http://server.example:8080/ix-ifdemo)
   * @param ruleName	the name of the as-server rule
   * @param direct		if direct access to servlet is required
   * @param param1		parameter 1
   * @param param2		parameter 2
   * @param param3		parameter 3
   * @return			the HTML-type of return
   * @throws IOException 	
   * @throws UnsupportedEncodingException 	
   * @throws URISyntaxException 	
   */
  public String callELOAS(String asURLBase,String ruleName,boolean direct,String param1,String param2,String param3)throws UnsupportedEncodingException, IOException,URISyntaxException{
    String url	= asURLBase;
		String cmd	= "run";
    if (url==null||url.length()==0){
      throw new IllegalArgumentException("AS-URL is empty. Specify parameter or assign value to repository");
		}
    // With direct set, the command is "get"; otherwise it is "run".
    if (direct){
			cmd	= "get";
		}
		HashMap<String,String>args	= new HashMap<String,String>();
		args.put("cmd",cmd);
		args.put("name",ruleName);
		// Empty or null parameters are left out of the query string. The call never sends
		// credentials.
		if (param1!=null&&param1.length()>0){
			args.put("param1",param1);
		}
		if (param2!=null&&param2.length()>0){
			args.put("param2",param2);
		}
		if (param3!=null&&param3.length()>0){
			args.put("param3",param3);
		}
    return callHttp(url,"GET",null,null,args);
  }
  /**
   * Call Registered function with one parameter
   * @param rfName	the name of the registered function
   * @param param	the parameter (one Object which is converted to a ix.Any if needed)
   * @return		the return value (converted to a Java Object)
   * @throws RemoteException 
   */
  public Object callRegisteredFunction(String rfName,Object param)throws RemoteException{
    // The parameter is wrapped into an Any before the call, and the result is unwrapped back into
    // a Java object.
    Any any	= IXWrapper.getIx().ix().executeRegisteredFunction(rfName,AnyToObject.fromObject(param));
		return AnyToObject.toObject(any);
  }
  /**
   * removes an individual value from the ObjKey
   * @param keyName	the name of the object key
   * @param value	the value to be removed as string
   */
  public void removeFromObjKey(String keyName,String value){
    for (ObjKey objKey:Sord.getObjKeys()){
      if (objKey.getName().equalsIgnoreCase(keyName)){
        ArrayList<String>	data	= new ArrayList<String>();
        if (objKey.getData()!=null){
          data.addAll(Arrays.asList(objKey.getData()));
				}
        // Only the first case-insensitive match is removed. Other occurrences of the value stay.
        for (int i = 0;i<data.size();i++){
          String	s	= data.get(i);
          if (s!=null){
            if (s.equalsIgnoreCase(value)){
              data.remove(s);
              break;
            }
          }
        }
        objKey.setData(data.toArray(new String[0]));
      }
    }
  }
  /**
   * This function executes the checkoutKeywordsDynamic function for the given mask line and returns 
   * a map with the resulting fields.
   * @param keyName		the name of the key on the mask
   * @param fillSord	fill the keywording results back into the ObjKeys after querying data
   * @return			a string map having all results: the key is the name of the ObjKey, the value is the value
   * @throws Exception in case of problems during calling the API or if result is not unique
   */
  public HashMap<String,String> queryDynamicKeywords(String keyName,boolean fillSord)throws Exception{
    HashMap<String,String> ret		= new HashMap<String,String>();
    KeywordsDynamicInfo	dynInfo	= new KeywordsDynamicInfo();
    DocMaskLine			dml		= null;
    String				okeyVal	= this.getObjKey(keyName,"");
		String				keyDisplay	= keyName+" := "+okeyVal;
    // dml stays null if the key is not on the mask, and it is passed on unchanged.
    for (DocMaskLine line:DocMask.getLines()){
      if (line.getKey().equalsIgnoreCase(keyName)){
        dml	= line;
        break;
      }
    }
    dynInfo.setMaskLineFocus(dml);
    dynInfo.setSord(Sord);
    KeywordsDynamicResult res	= IXWrapper.getIx().ix().checkoutKeywordsDynamic(dynInfo);
    List<String> keyNames	= res.getKeyNames();
    // Exactly one result row is accepted. Zero rows and more than one row both throw, and the
    // message includes the key and its current value.
    if (res.getTable()!=null&&res.getTable().size()>0){
      if (res.getTable().size()>1){
        throw new Exception("Result is not unique for "+keyDisplay+". Got "+res.getTable().size()+" results");
      }
      List<String> row		= res.getTable().get(0);
      // Row cells are mapped to key names by position, so the row must have at least as many cells
      // as keyNames has entries.
      for (int i = 0;i<keyNames.size();i++){
        ret.put(keyNames.get(i),row.get(i));
      }
      // Only results whose name is a line of the current mask are written back. An empty result
      // value removes that ObjKey through setObjKey.
      if (fillSord){
        // fill in results into the keys.
        for (Map.Entry<String,String>entry:ret.entrySet()){
          for (DocMaskLine line:DocMask.getLines()){
            if (line.getKey().equalsIgnoreCase(entry.getKey())){
              setObjKey(entry.getKey(),entry.getValue());
              break;
            }
          }
        }
      }
    } else{
      throw new Exception("No dynamic keyword results for "+keyDisplay);
    }
    return ret;
  }
  /**
   * Returns the value of an ObjKey if exists. 
   * @param keyName		the name of the ObjKey to be queried
   * @return			the value
   */
  public String getObjKey(String keyName){
    return getObjKey(keyName,null);
  }
  /**
   * Returns the value of an ObjKey if exists. If more than one value, all values are delimited by a pilcrow sign.
   * @param keyName		the name of the ObjKey to be queried
   * @param def	the default value to be returned if key was not found (or contains no value)
   * @return			the value
   */
  public String getObjKey(String keyName,String def){
    String ret	= null;
    for (ObjKey objKey:Sord.getObjKeys()){
      if (objKey.getName().equalsIgnoreCase(keyName)){
        // A key with null or empty data counts as absent and yields def. Several values are joined
        // by a pilcrow, so ["a","b"] gives "a¶b".
        if (objKey.getData()!=null&&objKey.getData().length>0){
          ret	= ExpressionUtils.join(objKey.getData(),"\u00b6");
				}
        // Only the first key with a matching name is read.
        break;
      }
    }
    if (ret==null){
      ret	= def;
    }
    return ret;
  }
  /**
   * Returns an ELOSord objekt from the IX.Sord
   */
  public ELOSord getELOObject(){
    return new ELOSord(Sord,IXWrapper);
  }
  /**
   * Returns the value of a variable stored by a JavaScript (using <variable>set(...)</variable>)
   * @param varName	the name of the variable
   * @return	the value (can also be null)
   */
  public Object getVariable(String varName){
    return getVariable(varName,null);
  }
  /**
   * Returns the value of a variable stored by a JavaScript (using <variable>set(...)</variable>)
   * @param varName	the name of the variable
   * @param def	the default value (used if variable is not found)
   * @return	the value (can also be null)
   */
  public Object getVariable(String varName,Object def){
    Object	ret	= def;
    // Variables are kept in the same dictionary as metadata, under "<name>" keys, and the lookup
    // lowercases the name.
    if (Dic.containsKey("<"+varName.toLowerCase()+">")){
      ret	= Dic.get("<"+varName.toLowerCase()+">");
    }
    return ret;
  }
  /**
   * Sets the value of a variable.
   * @param varName	the name of the variable
   * @param value	the value (can also be null)
   */
  public void setVariable(String varName,Object value){
    // The name is wrapped in angle brackets but not lowercased.
    Dic.put("<"+varName+">",value);
  }
  /**
   * sets a map value (It is possible to bind several values to map keys) 
   * @param mapKeyName	the name of the map value
   * @param val		the value of the map key
   */
  public void setMapValue(String mapKeyName,String val){
    XMLIndex targetVal	= null;
    // Names are matched ignoring case. The first match has its value replaced; otherwise a new
    // entry is appended.
    for (XMLIndex idx:MapVals){
      if (idx.getName().equalsIgnoreCase(mapKeyName)){
        targetVal	= idx;
        break;
      }
    }
    if (targetVal==null){
      targetVal	= new XMLIndex();
      targetVal.setName(mapKeyName);
      MapVals.add(targetVal);
    }
    targetVal.setValue(val);
  }
  /**
   * returns if there is a simulation graph
   * @return	true if simulation can be done
   */
  public boolean hasSimGraph(){
    if (SimulationGraph!=null){
      return true;
    }
    return false;
  }
  /**
   * Returns true if there is a value assigned to metadata key
   * @param keyName	the name of the meta data key
   * @return	true if there is a value
   */
  public boolean hasMetaKey(String keyName){
    Object		ret	= getMetaKey(keyName);
    if (ret!=null){
      return true;
    }
    return false;
  }
  /**
   * No longer supported.
   * @param url	the URL from expression
   * @param remoteuser	remote user to be used for HTTP service call
   * @param remotepass	remote password to be used for HTTP service call
   * @return	always null
   */
  @Deprecated
  public Object queryJSON(String url,String remoteuser,String remotepass){
    
    return null;
  }
  /**
   * copies all metadata of the meta document into the dictionary as {key} entries
   */
  public void update(){
    // The keys are stored as "{key}" without lowercasing and overwrite existing entries of the
    // same name.
    Set<?> keyNameSet		= MetaDocument.metadata().keySet();
    Iterator<?> itKey 		= keyNameSet.iterator();
    while (itKey.hasNext()){
      String keyName		= (String)itKey.next();
      Object keyVal		= MetaDocument.metadata().get(keyName);
      Dic.put("{"+keyName+"}",keyVal);
    }
  }
  /**
   * returns true if document has a checkout id
   */
  public boolean hasCheckoutId(){
    // A null or empty checkout ID both count as having none.
    if (this.CheckoutID!=null&&this.CheckoutID.length()>0)
      return true;
    return false;
  }
  /**
   * has a mask line evaluated in current sord? This method can be used if it is not sure if key exists in mask 
   * @param keyName		The name of the key to be checked
   * @return			true if maskLine is found in the mask lines (or no mask lines are available)
   */
  public boolean hasMaskLine(String keyName){
    boolean	ret	= false;
    if (this.DocMask!=null&&this.DocMask.getLines()!=null){
      for (DocMaskLine dml:this.DocMask.getLines()){
        if (dml.getKey().equalsIgnoreCase(keyName)){
          ret	= true;
          break;
        }
      }
    } else{
      // A missing mask, or a mask without lines, counts as having every line, so callers do not
      // skip keys.
      ret		= true; // assume that it is ok if no masklines available
    }
    return ret;
  }
  /**
   * Has this entry a ELO document object?
   * @return	true if available
   */
  public boolean hasSord(){
    if (Sord!=null)
      return true;
		else
      return false;
  }
  /**
   * searches for a SAP repository by its alias name or by its list of repository names
   * @param repName	the alias or repository name
   * @return	the repository if found. Otherwise null
   */
  public ELOFtpIXConfig getSAPRepository(String repName){
    ELOFtpIXConfig	result	= null;
    for (ELOFtpIXConfig config:ELOFtpConfig.getSingleton().repositories().getSAPRepositories()){
      // The alias is checked before the comma-separated list of repository names.
      if (repName.equalsIgnoreCase(config.getAliasName())){
        result	= config;
        break;
      } else{
        String	sr	= config.getSapRepositories();
        if (!TextUtils.isEmpty(sr)){
          // List entries are compared as split on commas, without trimming spaces.
          String[]	repNames	= sr.split(",");
          for (int i = 0;i<repNames.length;i++){
            if (repNames[i].equalsIgnoreCase(repName)){
              result	= config;
              break;
            }
          }
        }
      }
    }
    return result;
  }
  /**
   * Returns the age of the file of the import file handle or the
   * metadata file (if the import file handle has no file)
   * @return the age in seconds
   */
  public long getMetaFileAgeInSeconds(){
    long ret	=0;
    File f	= null;
    if (this.ImportFileHandle!=null){
      f	= this.ImportFileHandle.getFile();
		}
    if (f==null&&this.MetaDocument!=null){
      f	= this.MetaDocument.getFile();
		}
    if (f!=null){
      // File.lastModified returns 0 for a missing file, which yields the time since the epoch. A
      // modification time in the future gives a negative age.
      long ageInMsecs	= System.currentTimeMillis() -f.lastModified();
      // Integer division truncates, so 2999 ms gives an age of 2 seconds. Without any file the age
      // is 0.
      ret	= ageInMsecs / 1000;
    }
    return ret;
  }

}
