package eu.fenvatia.elo.easyapi;

import de.elo.ix.client.AccessC;
import de.elo.ix.client.AclItem;
import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.ClientInfo;
import de.elo.ix.client.DocMaskC;
import de.elo.ix.client.DocVersion;
import de.elo.ix.client.Document;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnFactory;
import de.elo.ix.client.IXConnIXServicePortIF;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServicePortC;
import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordLink;
import de.elo.ix.client.SordZ;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.WFDiagram;
import de.elo.ix.client.WFDiagramC;
import de.elo.ix.client.WFNode;
import de.elo.ix.client.WFTypeC;
import de.elo.ix.client.WFTypeZ;

import eu.fenvatia.elo.easyapi.utils.StringUtils;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.File;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One repository session, opened with the user, password, URL and application id of the config
 * object it was built with. The constructor does not connect: checkConnection() or login() do.
 * Objects are named by id or GUID; the lookups return GUIDs, and "" when nothing is found.
 */
public class ELOIXWrapper
{
	/**
	 * Separates path parts and multi-values.
	 */
	static final String DEFAULT_DELIMITER = ExpressionUtils.MULTI_VALUE_DELIMITER;

	/**
	 * Id of the repository root.
	 */
	private static final String ROOT_ID = "1";

	/**
	 * Objects below this type are folders, from it on documents.
	 */
	private static final int FIRST_DOCUMENT_TYPE = 254;

	/**
	 * The type of the repository root and the highest folder type.
	 */
	private static final int ROOT_TYPE = 9999;
	private static final int LAST_FOLDER_TYPE = 253;

	/**
	 * Parent of objects stored without a folder.
	 */
	private static final String NO_PARENT_ID = "0";
	private static final String DEFAULT_MASK_ID = "0";
	private static final String APP_VERSION = "1.0";
	private static final int SEARCH_PAGE_SIZE = 1000;

	protected Logger m_logger = LoggerFactory.getLogger(ELOIXWrapper.class);

	private final ELOIXConfig m_config;
	private volatile IXConnection m_connection = null;

	/**
	 * Keeps the config object (getConfig() returns this very object). Does not connect.
	 */
	public ELOIXWrapper(ELOIXConfig config)
	{
		m_config = config;
	}

	public ELOIXConfig getConfig()
	{
		return m_config;
	}

	/**
	 * @return the current connection, null before the first login and after logout
	 */
	public IXConnection getIx()
	{
		return m_connection;
	}

	/**
	 * @return the constants of the current connection, null without one
	 */
	public IXServicePortC getCons()
	{
		IXConnection conn = m_connection;
		return conn != null ? conn.getCONST() : null;
	}

	/**
	 * @return the session data of the current connection, null without one
	 */
	public ClientInfo getClientInfo()
	{
		IXConnection conn = m_connection;
		return conn != null ? conn.getLoginResult().getClientInfo() : null;
	}

	/**
	 * @return always "¶"
	 */
	public String getDefaultDelimiter()
	{
		return DEFAULT_DELIMITER;
	}

	/**
	 * Connects when there is no connection yet. With one, checks that its session is still alive
	 * and logs in again when it is gone.
	 */
	public synchronized void checkConnection() throws RemoteException
	{
		IXConnection conn = m_connection;
		if (conn != null)
		{
			try
			{
				conn.ix().alive();
				return;
			}
			catch (Exception ex)
			{
				if (m_logger.isInfoEnabled())
					m_logger.info("Repository session of user " + m_config.getUserName() + " is gone, logging in again: " + ex);
			}
		}
		login();
	}

	/**
	 * Opens a new session with the configured user and password; a running one is closed first.
	 * Throws when the server refuses the user or password, and once all connections are shut
	 * down (ELOGlobal.ShutdownAllConnections).
	 */
	public synchronized void login() throws RemoteException
	{
		if (ELOGlobal.ShutdownAllConnections)
			throw new RemoteException("Repository connections are shut down");
		closeConnection();
		String appName = m_config.getApplicationID();
		if (StringUtils.isEmpty(appName))
			appName = ELOIXWrapper.class.getSimpleName();
		IXConnFactory factory = new IXConnFactory(m_config.getRepositoryUrl(), appName, APP_VERSION);
		m_connection = factory.create(m_config.getUserName(), m_config.getPassword(), getComputerName(), null);
	}

	/**
	 * Ends the session. Without one nothing happens.
	 */
	public synchronized void logout()
	{
		closeConnection();
	}

	/**
	 * Ends the session and frees the connection.
	 */
	public synchronized void close()
	{
		closeConnection();
	}

	private void closeConnection()
	{
		IXConnection conn = m_connection;
		m_connection = null;
		if (conn != null)
		{
			try
			{
				conn.close();
			}
			catch (Exception ex)
			{
				if (m_logger.isDebugEnabled())
					m_logger.debug("Closing repository connection failed: " + ex);
			}
		}
	}

	private static String getComputerName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception ex)
		{
			return "localhost";
		}
	}

	private IXConnIXServicePortIF ix()
	{
		return m_connection.ix();
	}

	/**
	 * The licensee text of the server licence (several lines are possible).
	 */
	public String getLicenseeName() throws RemoteException
	{
		return ix().getServerInfo().getLicense().getLicensee();
	}

	// ---------------------------------------------------------------------------------------------
	// Users

	/**
	 * @param name a login name, group name, numeric id or a user's OS name
	 * @return the user or group, null when unknown
	 */
	private UserInfo checkoutUser(String name)
	{
		if (StringUtils.isEmpty(name))
			return null;
		try
		{
			UserInfo[] users = ix().checkoutUsers(new String[] { name }, CheckoutUsersC.BY_IDS, LockC.NO);
			if (users != null && users.length > 0)
				return users[0];
		}
		catch (Exception ex)
		{
			if (m_logger.isDebugEnabled())
				m_logger.debug("User " + name + " not found: " + ex);
		}
		// The postbox lists a user by the OS name (first user property) when there is one.
		try
		{
			for (UserInfo user : ix().checkoutUsers(null, CheckoutUsersC.ALL_USERS, LockC.NO))
			{
				if (name.equalsIgnoreCase(user.getUserProps()[0]))
					return user;
			}
		}
		catch (Exception ex)
		{
			// no connection
		}
		return null;
	}

	/**
	 * @return the user's canonical name and groups, null for an unknown name
	 */
	public ELOUser getUserInfo(String userName)
	{
		UserInfo info = checkoutUser(userName);
		if (info == null)
			return null;
		ELOUser user = new ELOUser();
		user.setUserName(info.getName());
		user.setGroupList(info.getGroupList());
		return user;
	}

	/**
	 * @param name a login name, a group name or a numeric id
	 * @return the id of the user or group, -1 when unknown
	 */
	public int lookupUserName(String name)
	{
		UserInfo info = checkoutUser(name);
		return info != null ? info.getId() : -1;
	}

	// ---------------------------------------------------------------------------------------------
	// Masks and objects

	/**
	 * @return the id of the mask with this name, -1 when unknown
	 */
	public int lookupMaskName(String maskName) throws RemoteException
	{
		try
		{
			return ix().checkoutDocMask(maskName, DocMaskC.mbAll, LockC.NO).getId();
		}
		catch (de.elo.utils.net.RemoteException ex)
		{
			return -1;
		}
	}

	private Sord checkoutSord(String id) throws RemoteException
	{
		return ix().checkoutSord(id, SordC.mbLean, LockC.NO);
	}

	public int getSordType(String id) throws RemoteException
	{
		return checkoutSord(id).getType();
	}

	public int getSordId(String guid) throws RemoteException
	{
		return checkoutSord(guid).getId();
	}

	public String getSordGuid(Integer id) throws RemoteException
	{
		return checkoutSord(id.toString()).getGuid();
	}

	/**
	 * @return the id of the object's (main) parent
	 */
	public String getParentID(String guid) throws RemoteException
	{
		return Integer.toString(checkoutSord(guid).getParentId());
	}

	/**
	 * Path below the repository root, see the 5-argument form.
	 */
	public String lookupRepositoryPath(String path, String delimiter, boolean create) throws RemoteException
	{
		return lookupRepositoryPath(path, delimiter, create, false, ROOT_ID);
	}

	/**
	 * Path below the repository root, see the 5-argument form.
	 */
	public String lookupRepositoryPath(String path, String delimiter, boolean create, boolean foldersOnly) throws RemoteException
	{
		return lookupRepositoryPath(path, delimiter, create, foldersOnly, ROOT_ID);
	}

	/**
	 * Finds the object at a path below a start folder. Path parts are separated by the delimiter,
	 * a leading delimiter is optional, names compare case-sensitively.
	 * @param create creates missing folders on the way
	 * @param foldersOnly accepts only a folder as the last part
	 * @param startId id or GUID of the folder the path starts in
	 * @return the GUID of the object, "" when not found
	 */
	public String lookupRepositoryPath(String path, String delimiter, boolean create, boolean foldersOnly, String startId) throws RemoteException
	{
		Sord current;
		try
		{
			current = checkoutSord(StringUtils.isEmpty(startId) ? ROOT_ID : startId);
		}
		catch (de.elo.utils.net.RemoteException ex)
		{
			return "";
		}
		List<String> names = new ArrayList<String>();
		for (String name : path.split(java.util.regex.Pattern.quote(delimiter)))
		{
			if (name.length() > 0)
				names.add(name);
		}
		for (int i = 0; i < names.size(); i++)
		{
			String name = names.get(i);
			boolean folderNeeded = foldersOnly || i < names.size() - 1;
			Sord child = findChild(current, name, delimiter);
			if (child != null && folderNeeded && child.getType() >= FIRST_DOCUMENT_TYPE)
				child = null;
			if (child == null)
			{
				if (!create)
					return "";
				child = createFolder(current, name);
			}
			current = child;
		}
		return current.getGuid();
	}

	/**
	 * Creates the missing folders of a path below the repository root.
	 * @return the GUID of the last folder
	 */
	public String createRepositoryPath(String path, String delimiter) throws RemoteException
	{
		return lookupRepositoryPath(path, delimiter, true, true, ROOT_ID);
	}

	/**
	 * @return the child with exactly this name, null when there is none
	 */
	private Sord findChild(Sord parent, String name, String delimiter)
	{
		try
		{
			Sord child = checkoutSord("ARCPATH[" + parent.getId() + "]:" + delimiter + name);
			if (name.equals(child.getName()))
				return child;
		}
		catch (Exception ex)
		{
			// not found
		}
		return null;
	}

	private Sord createFolder(Sord parent, String name) throws RemoteException
	{
		EditInfo editInfo = ix().createSord(Integer.toString(parent.getId()), null, EditInfoC.mbSord);
		Sord sord = editInfo.getSord();
		sord.setName(name);
		// Folders directly below the root get type 1, the others one more than their parent.
		int parentType = parent.getType();
		if (parentType == ROOT_TYPE)
			sord.setType(1);
		else
			sord.setType(Math.min(parentType + 1, LAST_FOLDER_TYPE));
		int id = ix().checkinSord(sord, EditInfoC.mbSordDocAtt.getSordZ(), LockC.NO);
		if (m_logger.isInfoEnabled())
			m_logger.info("Created folder " + name + " with id " + id + " below " + parent.getId());
		return checkoutSord(Integer.toString(id));
	}

	// ---------------------------------------------------------------------------------------------
	// Search

	/**
	 * @return the GUID of the first object whose index line keyName holds value, "" when none
	 */
	public String findFirstSord(String keyName, String value, String maskName) throws RemoteException
	{
		List<Sord> sords = findByIndex(new String[] { keyName }, new String[] { value }, maskName, null, 1);
		return sords.isEmpty() ? "" : sords.get(0).getGuid();
	}

	/**
	 * Finds the objects whose index lines hold all the given values (a null value is no
	 * condition), of the given mask and short name when these are not empty.
	 * @return the GUIDs found, never null
	 */
	public String[] findIdsByIndex(String[] keyNames, String[] values, String maskName, String shortName) throws RemoteException
	{
		List<Sord> sords = findByIndex(keyNames, values, maskName, shortName, Integer.MAX_VALUE);
		String[] guids = new String[sords.size()];
		for (int i = 0; i < guids.length; i++)
			guids[i] = sords.get(i).getGuid();
		return guids;
	}

	private List<Sord> findByIndex(String[] keyNames, String[] values, String maskName, String shortName, int max) throws RemoteException
	{
		List<ObjKey> keys = new ArrayList<ObjKey>();
		for (int i = 0; keyNames != null && i < keyNames.length; i++)
		{
			if (values[i] == null)
				continue;
			ObjKey key = new ObjKey();
			key.setId(-1);
			key.setName(keyNames[i]);
			key.setData(new String[] { values[i] });
			keys.add(key);
		}
		FindByIndex findByIndex = new FindByIndex();
		findByIndex.setObjKeys(keys.toArray(new ObjKey[0]));
		if (maskName != null && maskName.length() > 0)
			findByIndex.setMaskId(maskName);
		if (shortName != null && shortName.length() > 0)
			findByIndex.setName(shortName);
		FindInfo findInfo = new FindInfo();
		findInfo.setFindByIndex(findByIndex);

		List<Sord> result = new ArrayList<Sord>();
		int pageSize = Math.min(max, SEARCH_PAGE_SIZE);
		FindResult findResult = ix().findFirstSords(findInfo, pageSize, SordC.mbLean);
		try
		{
			while (true)
			{
				if (findResult.getSords() != null)
				{
					for (Sord sord : findResult.getSords())
					{
						if (result.size() < max)
							result.add(sord);
					}
				}
				if (!findResult.isMoreResults() || result.size() >= max)
					break;
				findResult = ix().findNextSords(findResult.getSearchId(), result.size(), pageSize, SordC.mbLean);
			}
		}
		finally
		{
			if (findResult.getSearchId() != null)
				ix().findClose(findResult.getSearchId());
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	// Index values

	public void setKeywordingFormElement(String id, String keyName, String value) throws RemoteException
	{
		setKeywordingFormElements(id, new String[] { keyName }, new String[] { value });
	}

	/**
	 * Sets index values (names and values pairwise) of an object and checks it in.
	 */
	public void setKeywordingFormElements(String id, String[] keyNames, String[] values) throws RemoteException
	{
		Sord sord = ix().checkoutSord(id, EditInfoC.mbSord, LockC.YES).getSord();
		setMetaValues(sord, keyNames, values);
		ix().checkinSord(sord, EditInfoC.mbSordDocAtt.getSordZ(), LockC.YES);
	}

	private void setMetaValues(Sord sord, String[] keyNames, String[] values)
	{
		ELOSord eloSord = new ELOSord(sord, this);
		for (int i = 0; keyNames != null && i < keyNames.length; i++)
			eloSord.setMetaValue(keyNames[i], values[i]);
	}

	// ---------------------------------------------------------------------------------------------
	// Documents

	/**
	 * Stores a new document without a folder (found by id, GUID or search). The mask defaults to
	 * mask 0, the file name to the file's own.
	 * @return the GUID of the new document
	 */
	public String storeDocument(ELOStoreDocumentParameters params) throws RemoteException
	{
		File docFile = params.getDocFile();
		String fileName = params.getAltFileName();
		if (StringUtils.isEmpty(fileName))
			fileName = docFile.getName();
		String shortName = params.getShortName();
		if (StringUtils.isEmpty(shortName))
			shortName = FilenameUtils.removeExtension(fileName);
		String maskId = params.getKeywordingFormName();
		if (StringUtils.isEmpty(maskId))
			maskId = DEFAULT_MASK_ID;

		EditInfo editInfo = ix().createDoc(NO_PARENT_ID, maskId, null, EditInfoC.mbSordDocAtt);
		Sord sord = editInfo.getSord();
		sord.setName(shortName);
		if (params.getMemoText() != null && params.getMemoText().length() > 0)
			sord.setDesc(params.getMemoText());
		if (params.getXDate() != null && params.getXDate().length() > 0)
			sord.setXDateIso(params.getXDate());
		setMetaValues(sord, params.getKeywordingFormIndexes(), params.getKeywordingFormValues());
		new ELOSord(sord, this).setMetaValue("ELO_FNAME", fileName);
		checkinFiles(editInfo.getDocument(), sord, "", "", docFile, FilenameUtils.getExtension(fileName), null, null, null);
		return sord.getGuid();
	}

	/**
	 * Stores a new document.
	 * @param memoText the memo (description), may be null or empty
	 * @param iDateIso filing date, ISO, may be null or empty
	 * @param xDateIso document date, ISO, may be null or empty
	 * @param maskId mask name, id or GUID
	 * @param keyNames index line names, pairwise with keyValues, may be null
	 * @param parentId id or GUID of the folder
	 * @param aclItems access rights separated by "¶" (see setAclItems), may be null or empty
	 * @return the GUID of the new document
	 */
	public String storeDocument(File docFile, File sigFile, String shortName, String memoText, String iDateIso, String xDateIso,
			String maskId, String[] keyNames, String[] keyValues, String parentId, String aclItems) throws RemoteException
	{
		EditInfo editInfo = ix().createDoc(parentId, maskId, null, EditInfoC.mbSordDocAtt);
		Sord sord = editInfo.getSord();
		sord.setName(shortName != null && shortName.length() > 0 ? shortName : FilenameUtils.removeExtension(docFile.getName()));
		if (memoText != null && memoText.length() > 0)
			sord.setDesc(memoText);
		if (iDateIso != null && iDateIso.length() > 0)
			sord.setIDateIso(iDateIso);
		if (xDateIso != null && xDateIso.length() > 0)
			sord.setXDateIso(xDateIso);
		setMetaValues(sord, keyNames, keyValues);
		if (aclItems != null && aclItems.length() > 0)
			sord.setAclItems(toAclItems(aclItems.split(DEFAULT_DELIMITER)));
		return storeDocumentVersion(null, docFile, sigFile, "", "", editInfo);
	}

	/**
	 * Adds a file as the new current version of an existing document.
	 * @return the document's id or GUID as given
	 */
	public String storeDocumentVersion(String guid, File docFile, File sigFile, String version, String comment) throws RemoteException
	{
		return storeDocumentVersion(guid, docFile, sigFile, version, comment, null);
	}

	/**
	 * Adds a file as the new current version of a document. With an EditInfo (from createDoc, or
	 * a checked-out object with its document) its Sord is checked in together with the file and
	 * unlocked, otherwise the document guid is checked out.
	 * @return the GUID of the EditInfo's object, else guid as given
	 */
	public String storeDocumentVersion(String guid, File docFile, File sigFile, String version, String comment, EditInfo editInfo) throws RemoteException
	{
		if (editInfo == null)
		{
			Document doc = ix().checkoutDoc(guid, null, EditInfoC.mbSordDocAtt, LockC.YES).getDocument();
			checkinFiles(doc, null, version, comment, docFile, FilenameUtils.getExtension(docFile.getName()), sigFile, null, null);
			return guid;
		}
		Document doc = editInfo.getDocument();
		if (doc == null)
			doc = ix().checkoutDoc(editInfo.getSord().getGuid(), null, EditInfoC.mbSordDocAtt, LockC.YES).getDocument();
		doc = checkinFiles(doc, editInfo.getSord(), version, comment, docFile, FilenameUtils.getExtension(docFile.getName()), sigFile, null, null);
		// A new object is stored now: a further file becomes its next version.
		editInfo.getSord().setId(Integer.parseInt(doc.getObjId()));
		return editInfo.getSord().getGuid();
	}

	/**
	 * Adds a file as attachment of a document.
	 */
	public void addAttachment(String guid, String path) throws RemoteException
	{
		Document doc = ix().checkoutDoc(guid, null, EditInfoC.mbSordDocAtt, LockC.YES).getDocument();
		checkinFiles(doc, null, "", "", null, null, null, new File(path), null);
	}

	/**
	 * Stores a file as the preview of a document.
	 */
	public void storeDocumentPreview(String guid, String path) throws RemoteException
	{
		Document doc = ix().checkoutDoc(guid, null, EditInfoC.mbSordDocAtt, LockC.YES).getDocument();
		checkinFiles(doc, null, "", "", null, null, null, null, new File(path));
	}

	/**
	 * Uploads the given files (null: none of that kind) as new version, signature, attachment and
	 * preview of the document, checks in the sord with them when given, and unlocks.
	 */
	private Document checkinFiles(Document doc, Sord sord, String version, String comment, File docFile, String docExt,
			File sigFile, File attFile, File previewFile) throws RemoteException
	{
		doc.setDocs(newVersions(docFile, docExt, version, comment));
		doc.setSigs(newVersions(sigFile, sigFile != null ? FilenameUtils.getExtension(sigFile.getName()) : null, "", ""));
		doc.setAtts(newVersions(attFile, attFile != null ? FilenameUtils.getExtension(attFile.getName()) : null, "", ""));
		doc.setPreviews(newVersions(previewFile, previewFile != null ? FilenameUtils.getExtension(previewFile.getName()) : null, "", ""));
		doc = ix().checkinDocBegin(doc);
		upload(doc.getDocs(), docFile);
		upload(doc.getSigs(), sigFile);
		upload(doc.getAtts(), attFile);
		upload(doc.getPreviews(), previewFile);
		SordZ sordZ = sord != null ? EditInfoC.mbSordDocAtt.getSordZ() : null;
		return ix().checkinDocEnd(sord, sordZ, doc, LockC.YES);
	}

	private static DocVersion[] newVersions(File file, String ext, String version, String comment)
	{
		if (file == null)
			return new DocVersion[0];
		DocVersion dv = new DocVersion();
		dv.setExt(ext);
		dv.setVersion(version != null ? version : "");
		dv.setComment(comment != null ? comment : "");
		return new DocVersion[] { dv };
	}

	private void upload(DocVersion[] versions, File file) throws RemoteException
	{
		if (file == null || versions == null || versions.length == 0)
			return;
		versions[0].setUploadResult(m_connection.upload(versions[0].getUrl(), file));
	}

	// ---------------------------------------------------------------------------------------------
	// Changes

	/**
	 * Deletes the object (from all its parents).
	 */
	public void deleteObject(String guid) throws RemoteException
	{
		ix().deleteSord(null, guid, LockC.NO, null);
	}

	/**
	 * Moves the object from its main parent into another folder.
	 */
	public void moveObject(String guid, String newParentId) throws RemoteException
	{
		Sord sord = checkoutSord(guid);
		ix().refSord(Integer.toString(sord.getParentId()), newParentId, guid, -1);
	}

	/**
	 * Adds a folder as a further parent (reference) of the object.
	 */
	public void createReference(String guid, String parentId) throws RemoteException
	{
		ix().refSord("", parentId, guid, -1);
	}

	/**
	 * Gives the object toGuid the access rights of the object fromId.
	 */
	public void copyACL(String fromId, String toGuid) throws RemoteException
	{
		SordZ sordZ = EditInfoC.mbSordDocAtt.getSordZ();
		Sord from = ix().checkoutSord(fromId, sordZ, LockC.NO);
		Sord to = ix().checkoutSord(toGuid, sordZ, LockC.YES);
		to.setAclItems(from.getAclItems());
		ix().checkinSord(to, sordZ, LockC.YES);
	}

	/**
	 * Moves the objects linked with the object into a folder: parentId, or when null the
	 * object's own parent.
	 */
	public void moveLinkedObjects(String guid, String parentId) throws RemoteException
	{
		Sord sord = ix().checkoutSord(guid, EditInfoC.mbSordDocAtt.getSordZ(), LockC.NO);
		String targetId = parentId != null ? parentId : Integer.toString(sord.getParentId());
		int target = checkoutSord(targetId).getId();
		if (sord.getLinks() == null)
			return;
		for (SordLink link : sord.getLinks())
		{
			Sord linked = checkoutSord(link.getId());
			if (linked.getParentId() != target)
				ix().refSord(Integer.toString(linked.getParentId()), Integer.toString(target), link.getId(), -1);
		}
	}

	/**
	 * Links the object with each of the targets.
	 */
	public void addLink(String id, String... targetIds) throws RemoteException
	{
		ix().linkSords(id, targetIds, null);
	}

	// ---------------------------------------------------------------------------------------------
	// Workflows and access rights

	/**
	 * Starts a workflow from a template on an object.
	 * @return the id of the new workflow
	 */
	public int startWorkflow(String guid, String templateName, String workflowName) throws RemoteException
	{
		return ix().startWorkFlow(templateName, workflowName, guid);
	}

	/**
	 * Starts a workflow from a template on an object, with node users replaced (node id to a
	 * user id, or a user name) and node descriptions that are expressions evaluated against dic.
	 * @return the id of the new workflow
	 */
	public int compileWorkflow(String guid, String templateName, String workflowName, ExpressionDictionary dic,
			HashMap<Integer, Object> nodeUsers) throws Exception
	{
		WFDiagram wf = ix().checkoutWorkflowTemplate(templateName, "", WFDiagramC.mbAll, LockC.NO);
		wf.setId(0);
		wf.setName(workflowName);
		wf.setObjId(guid);
		wf.setType(WFTypeC.ACTIVE);
		for (WFNode node : wf.getNodes() != null ? wf.getNodes() : new WFNode[0])
		{
			Object user = nodeUsers != null ? nodeUsers.get(node.getId()) : null;
			if (user != null)
			{
				UserInfo info = checkoutUser(user.toString());
				if (info == null)
					throw new RemoteException("Unknown user " + user + " for workflow node " + node.getId());
				node.setUserId(info.getId());
				node.setUserName(info.getName());
			}
			if (node.getComment() != null && ExpressionParser.isExpression(node.getComment()))
				node.setComment(ExpressionParser.EvalAsString(node.getComment(), dic));
		}
		return ix().checkinWorkFlow(wf, WFDiagramC.mbAll, LockC.NO);
	}

	/**
	 * Replaces the access rights of a workflow (type "workflow") or of an object (any other type).
	 * An item is a user or group name or id, optionally preceded by rights and a colon: R read,
	 * W write, D delete, E edit, L list, e.g. "RW:Sales". Without rights it grants read.
	 */
	public void setAclItems(String id, String type, String[] items) throws RemoteException
	{
		AclItem[] aclItems = toAclItems(items);
		if ("workflow".equalsIgnoreCase(type))
		{
			WFDiagram wf = ix().checkoutWorkFlow(id, new WFTypeZ(WFTypeC.ACTIVE), WFDiagramC.mbAll, LockC.YES);
			wf.setAclItems(aclItems);
			ix().checkinWorkFlow(wf, WFDiagramC.mbAll, LockC.YES);
		}
		else
		{
			SordZ sordZ = EditInfoC.mbSordDocAtt.getSordZ();
			Sord sord = ix().checkoutSord(id, sordZ, LockC.YES);
			sord.setAclItems(aclItems);
			ix().checkinSord(sord, sordZ, LockC.YES);
		}
	}

	private AclItem[] toAclItems(String[] items) throws RemoteException
	{
		List<AclItem> list = new ArrayList<AclItem>();
		for (String item : items)
		{
			item = item.trim();
			if (item.length() == 0)
				continue;
			int access = AccessC.LUR_READ;
			String name = item;
			int idx = item.indexOf(':');
			if (idx > 0)
			{
				access = 0;
				for (char c : item.substring(0, idx).toUpperCase().toCharArray())
				{
					switch (c)
					{
						case 'R': access |= AccessC.LUR_READ; break;
						case 'W': access |= AccessC.LUR_WRITE; break;
						case 'D': access |= AccessC.LUR_DELETE; break;
						case 'E': access |= AccessC.LUR_EDIT; break;
						case 'L': access |= AccessC.LUR_LIST; break;
						default: throw new RemoteException("Invalid access right " + c + " in " + item);
					}
				}
				name = item.substring(idx + 1).trim();
			}
			UserInfo info = checkoutUser(name);
			if (info == null)
				throw new RemoteException("Unknown user or group " + name);
			AclItem aclItem = new AclItem();
			aclItem.setAccess(access);
			aclItem.setId(info.getId());
			aclItem.setName(info.getName());
			aclItem.setType(info.getType());
			list.add(aclItem);
		}
		return list.toArray(new AclItem[0]);
	}
}
