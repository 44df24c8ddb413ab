// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

import de.elo.utils.net.RemoteException;

/**
 * The repository service of one connection (IXConnection.ix()). Object ids are numeric ids, "(GUID)" or
 * "ARCPATH[parent]:<delimiter>path"; an unknown id throws RemoteException.
 */
public interface IXConnIXServicePortIF {

	void alive() throws RemoteException;

	ServerInfo getServerInfo() throws RemoteException;

	Sord checkoutSord(String objId, SordZ sordZ, LockZ lockZ) throws RemoteException;

	EditInfo checkoutSord(String objId, EditInfoZ editInfoZ, LockZ lockZ) throws RemoteException;

	EditInfo createSord(String parentId, String maskId, EditInfoZ editInfoZ) throws RemoteException;

	int checkinSord(Sord sord, SordZ sordZ, LockZ unlockZ) throws RemoteException;

	EditInfo changeSordMask(Sord sord, String maskId, EditInfoZ editInfoZ) throws RemoteException;

	boolean deleteSord(String parentId, String objId, LockZ unlockZ, DeleteOptions delOpts) throws RemoteException;

	boolean refSord(String oldParentId, String newParentId, String objId, int manSortIdx) throws RemoteException;

	void linkSords(String fromId, String[] toIds, LinkSordZ linkSordZ) throws RemoteException;

	EditInfo createDoc(String parentId, String maskId, String docTemplate, EditInfoZ editInfoZ) throws RemoteException;

	EditInfo checkoutDoc(String objId, String docId, EditInfoZ editInfoZ, LockZ lockZ) throws RemoteException;

	Document checkinDocBegin(Document document) throws RemoteException;

	Document checkinDocEnd(Sord sord, SordZ sordZ, Document document, LockZ unlockZ) throws RemoteException;

	MapData checkoutMap(String domainName, String id, String[] keyNames, LockZ lockZ) throws RemoteException;

	void checkinMap(String domainName, String id, int objId, KeyValue[] items, LockZ unlockZ) throws RemoteException;

	FindResult findFirstSords(FindInfo findInfo, int max, SordZ sordZ) throws RemoteException;

	FindResult findNextSords(String searchId, int idx, int max, SordZ sordZ) throws RemoteException;

	FindResult findFirstWorkflows(FindWorkflowInfo findInfo, int max, WFDiagramZ wfDiagramZ) throws RemoteException;

	FindResult findNextWorkflows(String searchId, int idx, int max) throws RemoteException;

	void findClose(String searchId) throws RemoteException;

	DocMask checkoutDocMask(String maskId, DocMaskZ docMaskZ, LockZ lockZ) throws RemoteException;

	Keyword[] checkoutKeywords(String[] ids, KeywordZ keywordZ, int max, LockZ lockZ) throws RemoteException;

	void checkinKeywords(Keyword[] keywords, LockZ unlockZ) throws RemoteException;

	void deleteKeywords(String[] ids, LockZ unlockZ) throws RemoteException;

	KeywordsDynamicResult checkoutKeywordsDynamic(KeywordsDynamicInfo info) throws RemoteException;

	ConfigFile[] checkoutConfigFiles(String[] names, ConfigFileZ configFileZ, LockZ lockZ) throws RemoteException;

	void checkinConfigFiles(ConfigFile[] configFiles, LockZ unlockZ) throws RemoteException;

	void deleteConfigFiles(String[] names, LockZ unlockZ) throws RemoteException;

	UserInfo[] checkoutUsers(String[] ids, CheckoutUsersZ checkoutUsersZ, LockZ lockZ) throws RemoteException;

	int startWorkFlow(String templFlowId, String flowName, String objId) throws RemoteException;

	WFDiagram checkoutWorkflowTemplate(String flowId, String versionId, WFDiagramZ wfDiagramZ, LockZ lockZ) throws RemoteException;

	WFDiagram checkoutWorkFlow(String flowId, WFTypeZ wfTypeZ, WFDiagramZ wfDiagramZ, LockZ lockZ) throws RemoteException;

	int checkinWorkFlow(WFDiagram wfDiagram, WFDiagramZ wfDiagramZ, LockZ unlockZ) throws RemoteException;

	Any executeRegisteredFunction(String functionName, Any param) throws RemoteException;

	String executeRegisteredFunctionString(String functionName, String param) throws RemoteException;
}
