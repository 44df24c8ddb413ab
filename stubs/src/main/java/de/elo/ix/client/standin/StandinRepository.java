// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.elo.ix.client.AclItem;
import de.elo.ix.client.Any;
import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.CheckoutUsersZ;
import de.elo.ix.client.ClientInfo;
import de.elo.ix.client.ConfigFile;
import de.elo.ix.client.ConfigFileZ;
import de.elo.ix.client.ConfigFileC;
import de.elo.ix.client.DeleteOptions;
import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.DocMaskZ;
import de.elo.ix.client.DocVersion;
import de.elo.ix.client.Document;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.EditInfoZ;
import de.elo.ix.client.FileData;
import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.FindWorkflowInfo;
import de.elo.ix.client.IXConnIXServicePortIF;
import de.elo.ix.client.KeyValue;
import de.elo.ix.client.Keyword;
import de.elo.ix.client.KeywordZ;
import de.elo.ix.client.KeywordsDynamicInfo;
import de.elo.ix.client.KeywordsDynamicResult;
import de.elo.ix.client.License;
import de.elo.ix.client.LinkSordZ;
import de.elo.ix.client.LockC;
import de.elo.ix.client.LockZ;
import de.elo.ix.client.LoginResult;
import de.elo.ix.client.MapData;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.ServerInfo;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordDetails;
import de.elo.ix.client.SordLink;
import de.elo.ix.client.SordZ;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.UserInfoC;
import de.elo.ix.client.WFDiagram;
import de.elo.ix.client.WFDiagramZ;
import de.elo.ix.client.WFNode;
import de.elo.ix.client.WFTypeC;
import de.elo.ix.client.WFTypeZ;
import de.elo.utils.ISODate;
import de.elo.utils.net.RemoteException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The in-process repository behind the stand-in client API: one instance per repository URL, all state
 * synchronized on the instance and saved as JSON (state.json) in its folder below -Dix.standin.dir
 * (default: java.io.tmpdir/ix-standin); document content lives in files next to it. On first use the state is
 * seeded from the JSON file named by -Dix.standin.seed (default stubs/ix-seed.json).
 */
public class StandinRepository {

	/** Id of the repository root. */
	static final int ROOT_ID = 1;
	/** Object types from this value on are documents, below it folders. */
	static final int DOCUMENT_TYPE = 254;
	/** Type of the root: its children are top-level folders (type 1). */
	static final int ROOT_TYPE = 9999;
	/** Type of workflow templates; active workflows have WFTypeC.ACTIVE. */
	static final int WF_TEMPLATE = 1;

	/** Open repositories by folder: a URL under another -Dix.standin.dir is another repository. */
	private static final Map<String, StandinRepository> REPOSITORIES = new HashMap<String, StandinRepository>();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final File dir;
	private final StandinDocServer docServer;
	private final Map<String, List<Integer>> searches = new HashMap<String, List<Integer>>();
	State state;

	// ------------------------------------------------------------------------------------------------
	// Persisted state

	static class State {
		int nextId = ROOT_ID + 1;
		int nextDocId = 1;
		int nextFlowId = 1;
		String licensee = "";
		int serverLicenses;
		Map<Integer, Obj> objects = new TreeMap<Integer, Obj>();
		List<DocMask> masks = new ArrayList<DocMask>();
		List<User> users = new ArrayList<User>();
		Map<String, Cfg> configFiles = new TreeMap<String, Cfg>();
		List<Keyword> keywords = new ArrayList<Keyword>();
		Map<String, Map<String, String>> mapData = new TreeMap<String, Map<String, String>>();
		List<Flow> workflows = new ArrayList<Flow>();
		Map<String, DynTable> dynamicKeywords = new TreeMap<String, DynTable>();
	}

	static class Obj {
		int id;
		String guid;
		int parentId;
		List<Integer> refParents = new ArrayList<Integer>();
		String name = "";
		String desc = "";
		int type;
		int mask;
		List<ObjKey> keys = new ArrayList<ObjKey>();
		String xDate = "";
		String iDate = "";
		String delDate = "";
		int archivingMode;
		List<Ver> versions = new ArrayList<Ver>();
		List<Ver> atts = new ArrayList<Ver>();
		List<Ver> sigs = new ArrayList<Ver>();
		List<Ver> previews = new ArrayList<Ver>();
		List<Integer> links = new ArrayList<Integer>();
		List<AclItem> acl = new ArrayList<AclItem>();
		int lockUserId = -1;
	}

	static class Ver {
		int id;
		String guid;
		String ext = "";
		long size;
		String md5 = "";
		String version = "";
		String comment = "";
		String createDate = "";
		String updateDate = "";
		boolean work;
	}

	static class User {
		int id;
		String name;
		String password = "";
		boolean group;
		List<Integer> groups = new ArrayList<Integer>();
		List<String> userProps = new ArrayList<String>();
	}

	static class Cfg {
		String dir;
		String name;
		String lastModified;
		String contentType;
		String data = "";
	}

	static class Flow {
		int id;
		String guid;
		String name;
		int type;
		int objId;
		int templateId;
		List<WFNode> nodes = new ArrayList<WFNode>();
		List<AclItem> acl = new ArrayList<AclItem>();
	}

	static class DynTable {
		List<String> keyNames = new ArrayList<String>();
		List<List<String>> rows = new ArrayList<List<String>>();
	}

	// ------------------------------------------------------------------------------------------------
	// Repository selection, loading and saving

	/**
	 * The repository of a URL: loaded from its folder, or seeded on first use.
	 */
	public static synchronized StandinRepository forUrl(String url) throws RemoteException {
		String base = System.getProperty("ix.standin.dir", new File(System.getProperty("java.io.tmpdir"), "ix-standin").getPath());
		File dir = new File(base, (url == null ? "" : url).replaceAll("[^A-Za-z0-9._-]", "_")).getAbsoluteFile();
		String key = dir.getPath();
		StandinRepository repo = REPOSITORIES.get(key);
		if (repo == null) {
			try {
				repo = new StandinRepository(dir);
			}
			catch (IOException ex) {
				throw new RemoteException("Repository stand-in for " + url + " cannot start: " + ex.getMessage(), ex);
			}
			REPOSITORIES.put(key, repo);
		}
		return repo;
	}

	private StandinRepository(File dir) throws IOException {
		this.dir = dir;
		dir.mkdirs();
		File stateFile = new File(dir, "state.json");
		if (stateFile.isFile()) {
			state = GSON.fromJson(Files.readString(stateFile.toPath(), StandardCharsets.UTF_8), State.class);
		}
		else {
			state = new State();
			Obj root = new Obj();
			root.id = ROOT_ID;
			root.guid = newGuid();
			root.name = "Repository";
			root.type = ROOT_TYPE;
			state.objects.put(root.id, root);
			File seed = new File(System.getProperty("ix.standin.seed", "stubs/ix-seed.json"));
			StandinSeed.load(seed, this);
			save();
		}
		docServer = new StandinDocServer(new File(dir, "content"), new File(dir, "uploads"));
		docServer.start();
	}

	synchronized void save() throws IOException {
		File tmp = new File(dir, "state.json.tmp");
		Files.writeString(tmp.toPath(), GSON.toJson(state), StandardCharsets.UTF_8);
		Files.move(tmp.toPath(), new File(dir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private void commit() throws RemoteException {
		try {
			save();
		}
		catch (IOException ex) {
			throw new RemoteException("Cannot save the repository state: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Logs a user in by name (or numeric id) and password. runAsUser, when given, names the user the session
	 * acts as.
	 */
	public synchronized Port login(String user, String pwd, String runAsUser) throws RemoteException {
		User u = findUser(user);
		if (u == null || u.group || !u.password.equals(pwd == null ? "" : pwd))
			throw new RemoteException("Login failed for user " + user);
		if (runAsUser != null && runAsUser.length() > 0) {
			u = findUser(runAsUser);
			if (u == null || u.group)
				throw new RemoteException("Unknown user " + runAsUser);
		}
		return new Port(u.id);
	}

	// ------------------------------------------------------------------------------------------------
	// Helpers on the state (called with the lock held)

	static String newGuid() {
		return "(" + UUID.randomUUID().toString().toUpperCase() + ")";
	}

	private static String stripGuid(String s) {
		String ret = s.trim();
		while (ret.startsWith("(") && ret.endsWith(")"))
			ret = ret.substring(1, ret.length() - 1);
		return ret;
	}

	private static boolean isNumber(String s) {
		return s != null && s.matches("-?[0-9]+");
	}

	private static boolean isGuid(String s) {
		return stripGuid(s).matches("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");
	}

	User findUser(String nameOrId) {
		if (nameOrId == null)
			return null;
		for (User u : state.users) {
			if (isNumber(nameOrId) ? u.id == Integer.parseInt(nameOrId) : u.name.equalsIgnoreCase(nameOrId))
				return u;
		}
		return null;
	}

	private Obj objByGuid(String guid) {
		String g = stripGuid(guid);
		for (Obj o : state.objects.values()) {
			if (stripGuid(o.guid).equalsIgnoreCase(g))
				return o;
		}
		return null;
	}

	/**
	 * Resolves an object id: a number, "(GUID)", "((GUID))" or "ARCPATH[parent]:&lt;delimiter&gt;a&lt;delimiter&gt;b"
	 * (the character after ':' is the delimiter). Unknown ids throw.
	 */
	Obj resolve(String id) throws RemoteException {
		Obj ret = null;
		String s = id == null ? "" : id.trim();
		if (s.startsWith("ARCPATH")) {
			Obj parent = state.objects.get(ROOT_ID);
			int colon = s.indexOf(':');
			if (colon < 0)
				throw new RemoteException("Object not found: " + id);
			int open = s.indexOf('[');
			if (open >= 0 && open < colon) {
				int close = s.indexOf(']', open);
				if (close < 0 || close > colon)
					throw new RemoteException("Object not found: " + id);
				parent = resolve(s.substring(open + 1, close));
			}
			String path = s.substring(colon + 1);
			ret = parent;
			if (path.length() > 0) {
				String delim = path.substring(0, 1);
				for (String part : path.substring(1).split(java.util.regex.Pattern.quote(delim), -1)) {
					if (part.length() == 0)
						continue;
					Obj next = null;
					for (Obj child : children(ret, false)) {
						if (child.name.equals(part)) {
							next = child;
							break;
						}
					}
					if (next == null)
						throw new RemoteException("Object not found: " + id);
					ret = next;
				}
			}
		}
		else if (isNumber(s)) {
			ret = state.objects.get(Integer.parseInt(s));
		}
		else if (s.length() > 0 && isGuid(s)) {
			ret = objByGuid(s);
		}
		if (ret == null)
			throw new RemoteException("Object not found: " + id);
		return ret;
	}

	/**
	 * The children of an object, folders first, then by name; with mainOnly, references are left out.
	 */
	List<Obj> children(Obj parent, boolean mainOnly) {
		List<Obj> ret = new ArrayList<Obj>();
		for (Obj o : state.objects.values()) {
			if (o.id != ROOT_ID && (o.parentId == parent.id || (!mainOnly && o.refParents.contains(parent.id))))
				ret.add(o);
		}
		ret.sort(Comparator.comparing((Obj o) -> o.type >= DOCUMENT_TYPE).thenComparing(o -> o.name.toLowerCase()));
		return ret;
	}

	DocMask findMask(String maskId) throws RemoteException {
		String s = maskId == null ? "" : maskId.trim();
		for (DocMask m : state.masks) {
			if (isNumber(s) ? m.getId() == Integer.parseInt(s)
					: (isGuid(s) ? m.getGuid() != null && stripGuid(m.getGuid()).equalsIgnoreCase(stripGuid(s)) : m.getName().equalsIgnoreCase(s)))
				return m;
		}
		throw new RemoteException("Mask not found: " + maskId);
	}

	private DocMask maskOrNull(int id) {
		for (DocMask m : state.masks) {
			if (m.getId() == id)
				return m;
		}
		return null;
	}

	private static ObjKey copyKey(ObjKey k) {
		ObjKey ret = new ObjKey();
		ret.setId(k.getId());
		ret.setName(k.getName());
		ret.setData(k.getData() != null ? k.getData().clone() : null);
		return ret;
	}

	/**
	 * One key per mask line, without values.
	 */
	private static ObjKey[] emptyKeys(DocMask mask) {
		List<ObjKey> ret = new ArrayList<ObjKey>();
		for (DocMaskLine line : mask.getLines()) {
			ObjKey k = new ObjKey();
			k.setId(line.getId());
			k.setName(line.getKey());
			k.setData(new String[0]);
			ret.add(k);
		}
		return ret.toArray(new ObjKey[0]);
	}

	/**
	 * Stores keys: a key with id -1 takes the id of the mask line of that name.
	 */
	private List<ObjKey> storeKeys(ObjKey[] keys, int maskId) {
		List<ObjKey> ret = new ArrayList<ObjKey>();
		DocMask mask = maskOrNull(maskId);
		if (keys == null)
			return ret;
		for (ObjKey k : keys) {
			ObjKey c = copyKey(k);
			if (c.getId() == -1 && mask != null && c.getName() != null) {
				for (DocMaskLine line : mask.getLines()) {
					if (line.getKey().equalsIgnoreCase(c.getName()))
						c.setId(line.getId());
				}
			}
			ret.add(c);
		}
		return ret;
	}

	private DocVersion toVersion(Ver v) {
		DocVersion dv = new DocVersion();
		dv.setId(v.id);
		dv.setGuid(v.guid);
		dv.setExt(v.ext);
		dv.setSize(v.size);
		dv.setMd5(v.md5);
		dv.setVersion(v.version);
		dv.setComment(v.comment);
		dv.setCreateDateIso(v.createDate);
		dv.setUpdateDateIso(v.updateDate);
		dv.setWorkVersion(v.work);
		dv.setUrl(docServer.downloadUrl(v.guid));
		return dv;
	}

	private DocVersion[] toVersions(List<Ver> list) {
		DocVersion[] ret = new DocVersion[list.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = toVersion(list.get(i));
		return ret;
	}

	private static Ver workVersion(Obj o) {
		for (Ver v : o.versions) {
			if (v.work)
				return v;
		}
		return o.versions.isEmpty() ? null : o.versions.get(o.versions.size() - 1);
	}

	Sord toSord(Obj o) {
		Sord s = new Sord();
		s.setId(o.id);
		s.setGuid(o.guid);
		s.setParentId(o.parentId);
		s.setName(o.name);
		s.setDesc(o.desc);
		s.setType(o.type);
		s.setMask(o.mask);
		DocMask mask = maskOrNull(o.mask);
		s.setMaskName(mask != null ? mask.getName() : "");
		ObjKey[] keys = new ObjKey[o.keys.size()];
		for (int i = 0; i < keys.length; i++)
			keys[i] = copyKey(o.keys.get(i));
		s.setObjKeys(keys);
		Ver wv = workVersion(o);
		s.setDocVersion(wv != null ? toVersion(wv) : null);
		SordDetails details = new SordDetails();
		details.setArchivingMode(o.archivingMode);
		s.setDetails(details);
		s.setXDateIso(o.xDate);
		s.setIDateIso(o.iDate);
		s.setDelDateIso(o.delDate);
		s.setAclItems(copyAcl(o.acl));
		SordLink[] links = new SordLink[o.links.size()];
		for (int i = 0; i < links.length; i++) {
			links[i] = new SordLink();
			links[i].setId(String.valueOf(o.links.get(i)));
		}
		s.setLinks(links);
		return s;
	}

	private static AclItem[] copyAcl(List<AclItem> acl) {
		AclItem[] ret = new AclItem[acl.size()];
		for (int i = 0; i < ret.length; i++) {
			AclItem a = acl.get(i);
			ret[i] = new AclItem();
			ret[i].setAccess(a.getAccess());
			ret[i].setId(a.getId());
			ret[i].setName(a.getName());
			ret[i].setType(a.getType());
		}
		return ret;
	}

	/** A copy of given ACL items, as an object or workflow keeps them. */
	private static List<AclItem> storedAcl(AclItem[] items) {
		return new ArrayList<AclItem>(Arrays.asList(copyAcl(Arrays.asList(items))));
	}

	/** Whether docId names this version, by its id or GUID. */
	private static boolean isVersion(Ver v, String docId) {
		return docId.equals(String.valueOf(v.id)) || (isGuid(docId) && stripGuid(v.guid).equalsIgnoreCase(stripGuid(docId)));
	}

	private Document toDocument(Obj o, String docId) {
		Document d = new Document();
		d.setObjId(String.valueOf(o.id));
		List<Ver> versions = o.versions;
		if (docId != null && docId.length() > 0 && !docId.equals("-1")) {
			versions = new ArrayList<Ver>();
			for (Ver v : o.versions) {
				if (isVersion(v, docId))
					versions.add(v);
			}
		}
		d.setDocs(toVersions(versions));
		d.setAtts(toVersions(o.atts));
		d.setSigs(toVersions(o.sigs));
		d.setPreviews(toVersions(o.previews));
		return d;
	}

	/**
	 * Takes or checks the lock of an object for the session user.
	 */
	private void lock(Obj o, LockZ lockZ, int userId) throws RemoteException {
		if (lockZ != null && lockZ.getBset() == LockC.YES.getBset()) {
			checkLock(o, userId);
			o.lockUserId = userId;
			commit();
		}
	}

	private static void checkLock(Obj o, int userId) throws RemoteException {
		if (o.lockUserId >= 0 && o.lockUserId != userId)
			throw new RemoteException("Object " + o.id + " is locked by user " + o.lockUserId);
	}

	private static void unlock(Obj o, LockZ unlockZ) {
		if (unlockZ != null && unlockZ.getBset() == LockC.YES.getBset())
			o.lockUserId = -1;
	}

	/**
	 * Writes a Sord: a new object (id 0 or below) is inserted, keeping its GUID; an existing one gets the
	 * given values. Null values keep the stored ones.
	 */
	private Obj writeSord(Sord sord, int defaultType) throws RemoteException {
		Obj o;
		if (sord.getId() <= 0) {
			o = new Obj();
			o.guid = sord.getGuid() != null && sord.getGuid().length() > 0 ? "(" + stripGuid(sord.getGuid()).toUpperCase() + ")" : newGuid();
			if (objByGuid(o.guid) != null)
				throw new RemoteException("An object with GUID " + o.guid + " exists already");
			if (sord.getParentId() > 0 && !state.objects.containsKey(sord.getParentId()))
				throw new RemoteException("Parent not found: " + sord.getParentId());
			o.id = state.nextId++;
			o.parentId = sord.getParentId();
			o.type = sord.getType() > 0 ? sord.getType() : defaultType;
			if (defaultType >= DOCUMENT_TYPE && o.type < DOCUMENT_TYPE)
				o.type = defaultType;
			o.iDate = ISODate.now(TimeZone.getDefault());
			state.objects.put(o.id, o);
		}
		else {
			o = state.objects.get(sord.getId());
			if (o == null)
				throw new RemoteException("Object not found: " + sord.getId());
			if (sord.getType() > 0)
				o.type = sord.getType();
		}
		if (sord.getName() != null)
			o.name = sord.getName();
		if (sord.getDesc() != null)
			o.desc = sord.getDesc();
		o.mask = sord.getMask();
		if (sord.getObjKeys() != null)
			o.keys = storeKeys(sord.getObjKeys(), o.mask);
		if (sord.getXDateIso() != null)
			o.xDate = sord.getXDateIso();
		if (sord.getIDateIso() != null && sord.getIDateIso().length() > 0)
			o.iDate = sord.getIDateIso();
		if (sord.getDelDateIso() != null)
			o.delDate = sord.getDelDateIso();
		if (sord.getDetails() != null)
			o.archivingMode = sord.getDetails().getArchivingMode();
		if (sord.getAclItems() != null)
			o.acl = storedAcl(sord.getAclItems());
		return o;
	}

	/**
	 * A new, unsaved Sord below a parent ("0": no parent yet): id -1, a fresh GUID, keys from the mask lines.
	 */
	private Sord newSord(String parentId, String maskId, int type) throws RemoteException {
		int parent = 0;
		if (parentId != null && !parentId.equals("0"))
			parent = resolve(parentId).id;
		DocMask mask = findMask(maskId == null || maskId.length() == 0 ? "0" : maskId);
		Sord s = new Sord();
		s.setId(-1);
		s.setGuid(newGuid());
		s.setParentId(parent);
		s.setName("");
		s.setDesc("");
		s.setType(type);
		s.setMask(mask.getId());
		s.setMaskName(mask.getName());
		s.setObjKeys(emptyKeys(mask));
		SordDetails details = new SordDetails();
		details.setArchivingMode(mask.getDetails() != null ? mask.getDetails().getArchivingMode() : 0);
		s.setDetails(details);
		s.setXDateIso("");
		s.setIDateIso("");
		s.setAclItems(new AclItem[0]);
		s.setLinks(new SordLink[0]);
		return s;
	}

	/**
	 * Stores the uploaded content of new versions and returns their records.
	 */
	private List<Ver> storeVersions(DocVersion[] dvs, List<Ver> target, boolean work) throws RemoteException {
		List<Ver> ret = new ArrayList<Ver>();
		if (dvs == null)
			return ret;
		for (DocVersion dv : dvs) {
			// Versions read from the object (with a GUID) are stored already.
			if (dv.getGuid() != null)
				continue;
			File upload = docServer.takeUpload(dv.getUploadResult());
			if (upload == null)
				throw new RemoteException("No content was uploaded for the version");
			Ver v = new Ver();
			v.id = state.nextDocId++;
			v.guid = newGuid();
			v.ext = dv.getExt() != null ? dv.getExt() : "";
			if (v.ext.startsWith("."))
				v.ext = v.ext.substring(1);
			v.version = dv.getVersion() != null ? dv.getVersion() : "";
			v.comment = dv.getComment() != null ? dv.getComment() : "";
			v.createDate = ISODate.now(TimeZone.getDefault());
			v.updateDate = v.createDate;
			try {
				File content = docServer.contentFile(v.guid);
				Files.move(upload.toPath(), content.toPath(), StandardCopyOption.REPLACE_EXISTING);
				v.size = content.length();
				try (InputStream in = Files.newInputStream(content.toPath())) {
					v.md5 = DigestUtils.md5Hex(in);
				}
			}
			catch (IOException ex) {
				throw new RemoteException("Cannot store the content: " + ex.getMessage(), ex);
			}
			if (work) {
				for (Ver old : target)
					old.work = false;
				v.work = true;
			}
			target.add(v);
			ret.add(v);
		}
		return ret;
	}

	private void deleteObj(Obj o) {
		for (Obj child : children(o, true))
			deleteObj(child);
		for (List<Ver> list : Arrays.asList(o.versions, o.atts, o.sigs, o.previews)) {
			for (Ver v : list)
				docServer.contentFile(v.guid).delete();
		}
		state.objects.remove(o.id);
		for (Obj other : state.objects.values()) {
			other.refParents.remove(Integer.valueOf(o.id));
			other.links.remove(Integer.valueOf(o.id));
		}
		state.mapData.keySet().removeIf(k -> k.endsWith("\u0000" + o.id));
	}

	/**
	 * Compares a value with a search pattern: '*' matches any text; case is ignored.
	 */
	private static boolean matches(String pattern, String value) {
		if (pattern == null || pattern.length() == 0)
			return true;
		if (value == null)
			return false;
		StringBuilder rx = new StringBuilder();
		for (String part : pattern.split("\\*", -1)) {
			if (rx.length() > 0 || pattern.startsWith("*"))
				rx.append(".*");
			rx.append(java.util.regex.Pattern.quote(part));
		}
		return java.util.regex.Pattern.compile(rx.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(value).matches();
	}

	/**
	 * Compares a date with a search value: "from...to" is a range, otherwise the date starts with the value.
	 */
	private static boolean dateMatches(String pattern, String value) {
		if (pattern == null || pattern.length() == 0)
			return true;
		if (value == null || value.length() == 0)
			return false;
		int dots = pattern.indexOf("...");
		if (dots < 0)
			return value.startsWith(pattern);
		String from = pattern.substring(0, dots);
		String to = pattern.substring(dots + 3);
		String lo = value.substring(0, Math.min(value.length(), from.length()));
		String hi = value.substring(0, Math.min(value.length(), to.length()));
		return (from.length() == 0 || lo.compareTo(from) >= 0) && (to.length() == 0 || hi.compareTo(to) <= 0);
	}

	private List<Integer> search(FindInfo fi) throws RemoteException {
		FindChildren fc = fi.getFindChildren();
		FindByIndex fbi = fi.getFindByIndex();
		if (fc == null && fbi == null)
			throw new RemoteException("No search criteria");
		List<Obj> candidates;
		if (fc != null)
			candidates = children(resolve(fc.getParentId()), fc.isMainParent());
		else {
			candidates = new ArrayList<Obj>(state.objects.values());
			candidates.removeIf(o -> o.id == ROOT_ID);
		}
		Integer maskId = null;
		if (fbi != null && fbi.getMaskId() != null && fbi.getMaskId().length() > 0)
			maskId = findMask(fbi.getMaskId()).getId();
		List<Integer> ret = new ArrayList<Integer>();
		for (Obj o : candidates) {
			if (fbi != null) {
				if (maskId != null && o.mask != maskId)
					continue;
				if (!matches(fbi.getName(), o.name) || !dateMatches(fbi.getXDateIso(), o.xDate) || !dateMatches(fbi.getIDateIso(), o.iDate))
					continue;
				if (!keysMatch(fbi.getObjKeys(), o))
					continue;
			}
			ret.add(o.id);
		}
		return ret;
	}

	private static boolean keysMatch(ObjKey[] wanted, Obj o) {
		if (wanted == null)
			return true;
		for (ObjKey w : wanted) {
			if (w.getData() == null || w.getData().length == 0 || w.getData()[0] == null || w.getData()[0].length() == 0)
				continue;
			boolean found = false;
			for (ObjKey k : o.keys) {
				// A name with "*" matches aspect lines, e.g. "ORDER.*.NO" finds ORDER.0.NO and ORDER.1.NO.
				boolean sameKey = w.getName() != null && w.getName().length() > 0 ? matches(w.getName(), k.getName()) : w.getId() == k.getId();
				if (sameKey && k.getData() != null) {
					for (String d : k.getData()) {
						if (matches(w.getData()[0], d))
							found = true;
					}
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

	private FindResult page(String searchId, int idx, int max, boolean workflows) throws RemoteException {
		List<Integer> ids = searches.get(searchId);
		if (ids == null)
			throw new RemoteException("Search not found: " + searchId);
		int from = Math.min(Math.max(idx, 0), ids.size());
		int to = max > 0 ? Math.min(ids.size(), from + max) : ids.size();
		FindResult fr = new FindResult();
		fr.setSearchId(searchId);
		fr.setMoreResults(to < ids.size());
		fr.setIds(new String[0]);
		List<Sord> sords = new ArrayList<Sord>();
		List<WFDiagram> flows = new ArrayList<WFDiagram>();
		for (Integer id : ids.subList(from, to)) {
			if (workflows) {
				Flow f = flowById(id);
				if (f != null)
					flows.add(toDiagram(f));
			}
			else {
				Obj o = state.objects.get(id);
				if (o != null)
					sords.add(toSord(o));
			}
		}
		fr.setSords(sords.toArray(new Sord[0]));
		fr.setWorkflows(flows.toArray(new WFDiagram[0]));
		return fr;
	}

	private String newSearch(List<Integer> ids) {
		String searchId = UUID.randomUUID().toString();
		searches.put(searchId, ids);
		return searchId;
	}

	private Flow flowById(int id) {
		for (Flow f : state.workflows) {
			if (f.id == id)
				return f;
		}
		return null;
	}

	private Flow findFlow(String id, boolean template) throws RemoteException {
		String s = id == null ? "" : id.trim();
		for (Flow f : state.workflows) {
			if ((f.type == WF_TEMPLATE) != template)
				continue;
			if (isNumber(s) ? f.id == Integer.parseInt(s) : (isGuid(s) ? stripGuid(f.guid).equalsIgnoreCase(stripGuid(s)) : f.name.equalsIgnoreCase(s)))
				return f;
		}
		throw new RemoteException((template ? "Workflow template" : "Workflow") + " not found: " + id);
	}

	private WFDiagram toDiagram(Flow f) {
		WFDiagram d = new WFDiagram();
		d.setId(f.id);
		d.setGuid(f.guid);
		d.setName(f.name);
		d.setType(f.type);
		d.setObjId(String.valueOf(f.objId));
		d.setTemplateId(String.valueOf(f.templateId));
		WFNode[] nodes = new WFNode[f.nodes.size()];
		for (int i = 0; i < nodes.length; i++)
			nodes[i] = copyNode(f.nodes.get(i));
		d.setNodes(nodes);
		d.setAclItems(copyAcl(f.acl));
		return d;
	}

	private static WFNode copyNode(WFNode n) {
		WFNode c = new WFNode();
		c.setId(n.getId());
		c.setName(n.getName());
		c.setUserId(n.getUserId());
		c.setUserName(n.getUserName());
		c.setComment(n.getComment());
		return c;
	}

	/**
	 * Takes nodes for a workflow: a node user given by name gets its id and the other way round.
	 */
	private List<WFNode> storeNodes(WFNode[] nodes) throws RemoteException {
		List<WFNode> ret = new ArrayList<WFNode>();
		if (nodes == null)
			return ret;
		for (WFNode n : nodes) {
			WFNode c = copyNode(n);
			User u = c.getUserName() != null && c.getUserName().length() > 0 ? findUser(c.getUserName()) : findUser(String.valueOf(c.getUserId()));
			if (u == null)
				throw new RemoteException("Unknown node user " + (c.getUserName() != null ? c.getUserName() : c.getUserId()));
			c.setUserId(u.id);
			c.setUserName(u.name);
			ret.add(c);
		}
		return ret;
	}

	private Flow startFlow(Flow template, String name, Obj o, List<WFNode> nodes, List<AclItem> acl) {
		Flow f = new Flow();
		f.id = state.nextFlowId++;
		f.guid = newGuid();
		f.name = name != null && name.length() > 0 ? name : (template != null ? template.name : "");
		f.type = WFTypeC.ACTIVE;
		f.objId = o.id;
		f.templateId = template != null ? template.id : 0;
		f.nodes = nodes;
		f.acl = acl;
		state.workflows.add(f);
		return f;
	}

	private static Keyword findKeyword(List<Keyword> list, String id) {
		for (Keyword k : list) {
			if (k.getId() != null && k.getId().equals(id))
				return k;
			if (k.getChildren() != null) {
				Keyword found = findKeyword(Arrays.asList(k.getChildren()), id);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Merges a keyword into a stored one: the text is replaced, children are updated or appended by id.
	 */
	private static void mergeKeyword(Keyword stored, Keyword given) {
		if (given.getText() != null)
			stored.setText(given.getText());
		if (given.getChildren() == null)
			return;
		List<Keyword> children = new ArrayList<Keyword>(stored.getChildren() != null ? Arrays.asList(stored.getChildren()) : new ArrayList<Keyword>());
		for (Keyword gc : given.getChildren()) {
			Keyword sc = null;
			for (Keyword c : children) {
				if (c.getId().equals(gc.getId()))
					sc = c;
			}
			if (sc == null) {
				sc = new Keyword();
				sc.setId(gc.getId());
				children.add(sc);
			}
			mergeKeyword(sc, gc);
		}
		stored.setChildren(children.toArray(new Keyword[0]));
	}

	private static boolean removeKeyword(List<Keyword> list, String id) {
		for (Keyword k : list) {
			if (k.getId().equals(id)) {
				list.remove(k);
				return true;
			}
			if (k.getChildren() != null) {
				List<Keyword> children = new ArrayList<Keyword>(Arrays.asList(k.getChildren()));
				if (removeKeyword(children, id)) {
					k.setChildren(children.toArray(new Keyword[0]));
					return true;
				}
			}
		}
		return false;
	}

	private static String cfgPath(String path) {
		String p = path.replace('\\', '/');
		while (p.startsWith("/"))
			p = p.substring(1);
		while (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p;
	}

	private static ConfigFile toConfigFile(Cfg c, boolean withData) {
		ConfigFile cf = new ConfigFile();
		cf.setDir(c.dir);
		cf.setName(c.name);
		cf.setIsDirectory(false);
		byte[] data = Base64.getDecoder().decode(c.data);
		cf.setSize(data.length);
		cf.setLastModifiedISO(c.lastModified);
		if (withData) {
			FileData fd = new FileData();
			fd.setData(data);
			fd.setContentType(c.contentType);
			cf.setFileData(fd);
		}
		return cf;
	}

	private UserInfo toUserInfo(User u) {
		UserInfo ui = new UserInfo();
		ui.setId(u.id);
		ui.setName(u.name);
		ui.setType(u.group ? UserInfoC.TYPE_GROUP : UserInfoC.TYPE_USER);
		int[] groups = new int[u.groups.size()];
		for (int i = 0; i < groups.length; i++)
			groups[i] = u.groups.get(i);
		ui.setGroupList(groups);
		List<String> props = new ArrayList<String>(u.userProps);
		if (props.isEmpty())
			props.add("");
		ui.setUserProps(props.toArray(new String[0]));
		return ui;
	}

	private String mapKey(String domain, String id) {
		String objKey = id;
		try {
			objKey = String.valueOf(resolve(id).id);
		}
		catch (RemoteException ex) {
			// not an object id: the map is kept under the id as given
		}
		return domain.toLowerCase() + "\u0000" + objKey;
	}

	// ------------------------------------------------------------------------------------------------
	// The service of one session

	/**
	 * One logged-in session: the service calls act as its user.
	 */
	public class Port implements IXConnIXServicePortIF {

		private final int userId;
		private boolean closed;

		Port(int userId) {
			this.userId = userId;
		}

		private StandinRepository repo() throws RemoteException {
			if (closed)
				throw new RemoteException("The session is closed");
			return StandinRepository.this;
		}

		public LoginResult getLoginResult() {
			synchronized (StandinRepository.this) {
				LoginResult lr = new LoginResult();
				lr.setClientInfo(new ClientInfo());
				User u = findUser(String.valueOf(userId));
				lr.setUser(u != null ? toUserInfo(u) : null);
				return lr;
			}
		}

		public void close() {
			closed = true;
		}

		@Override
		public void alive() throws RemoteException {
			repo();
		}

		@Override
		public ServerInfo getServerInfo() throws RemoteException {
			synchronized (repo()) {
				License lic = new License();
				lic.setLicensee(state.licensee);
				lic.setNbOfServerLicenses(state.serverLicenses);
				ServerInfo si = new ServerInfo();
				si.setLicense(lic);
				return si;
			}
		}

		@Override
		public Sord checkoutSord(String objId, SordZ sordZ, LockZ lockZ) throws RemoteException {
			synchronized (repo()) {
				Obj o = resolve(objId);
				lock(o, lockZ, userId);
				return toSord(o);
			}
		}

		@Override
		public EditInfo checkoutSord(String objId, EditInfoZ editInfoZ, LockZ lockZ) throws RemoteException {
			synchronized (repo()) {
				Obj o = resolve(objId);
				lock(o, lockZ, userId);
				EditInfo ei = new EditInfo();
				ei.setSord(toSord(o));
				if (o.type >= DOCUMENT_TYPE)
					ei.setDocument(toDocument(o, null));
				return ei;
			}
		}

		@Override
		public EditInfo createSord(String parentId, String maskId, EditInfoZ editInfoZ) throws RemoteException {
			synchronized (repo()) {
				EditInfo ei = new EditInfo();
				ei.setSord(newSord(parentId, maskId, 1));
				return ei;
			}
		}

		@Override
		public int checkinSord(Sord sord, SordZ sordZ, LockZ unlockZ) throws RemoteException {
			synchronized (repo()) {
				Obj o;
				// A selector without members (SordC.mbOnlyUnlock) only releases the lock.
				if (sordZ != null && sordZ.getBset() == 0L && sord.getId() > 0) {
					o = state.objects.get(sord.getId());
					if (o == null)
						throw new RemoteException("Object not found: " + sord.getId());
				}
				else
					o = writeSord(sord, 1);
				unlock(o, unlockZ);
				commit();
				return o.id;
			}
		}

		@Override
		public EditInfo changeSordMask(Sord sord, String maskId, EditInfoZ editInfoZ) throws RemoteException {
			synchronized (repo()) {
				DocMask mask = findMask(maskId);
				Sord s = sord;
				List<ObjKey> keys = new ArrayList<ObjKey>();
				ObjKey[] old = s.getObjKeys() != null ? s.getObjKeys() : new ObjKey[0];
				for (ObjKey k : emptyKeys(mask)) {
					for (ObjKey o : old) {
						if (o.getName() != null && o.getName().equalsIgnoreCase(k.getName()))
							k.setData(o.getData());
					}
					keys.add(k);
				}
				// System keys such as ELO_FNAME (51) stay.
				for (ObjKey o : old) {
					if (o.getId() >= 51 && !Arrays.stream(mask.getLines()).anyMatch(l -> l.getId() == o.getId()))
						keys.add(copyKey(o));
				}
				s.setMask(mask.getId());
				s.setMaskName(mask.getName());
				s.setObjKeys(keys.toArray(new ObjKey[0]));
				EditInfo ei = new EditInfo();
				ei.setSord(s);
				Obj o = sord.getId() > 0 ? state.objects.get(sord.getId()) : null;
				if (o != null && o.type >= DOCUMENT_TYPE)
					ei.setDocument(toDocument(o, null));
				return ei;
			}
		}

		@Override
		public boolean deleteSord(String parentId, String objId, LockZ unlockZ, DeleteOptions delOpts) throws RemoteException {
			synchronized (repo()) {
				Obj o = resolve(objId);
				if (o.id == ROOT_ID)
					throw new RemoteException("The root cannot be deleted");
				checkLock(o, userId);
				Obj parent = parentId != null && parentId.length() > 0 ? resolve(parentId) : null;
				if (parent != null && parent.id != o.parentId && o.refParents.contains(parent.id))
					o.refParents.remove(Integer.valueOf(parent.id));
				else
					deleteObj(o);
				commit();
				return true;
			}
		}

		@Override
		public boolean refSord(String oldParentId, String newParentId, String objId, int manSortIdx) throws RemoteException {
			synchronized (repo()) {
				Obj o = resolve(objId);
				Obj newParent = resolve(newParentId);
				for (Obj p = newParent; p != null && p.id != ROOT_ID; p = state.objects.get(p.parentId)) {
					if (p.id == o.id)
						throw new RemoteException("An object cannot be moved below itself");
				}
				if (oldParentId == null || oldParentId.length() == 0) {
					if (newParent.id != o.parentId && !o.refParents.contains(newParent.id))
						o.refParents.add(newParent.id);
				}
				else {
					Obj oldParent = resolve(oldParentId);
					if (oldParent.id == o.parentId)
						o.parentId = newParent.id;
					else if (o.refParents.remove(Integer.valueOf(oldParent.id)))
						o.refParents.add(newParent.id);
					else
						throw new RemoteException("Object " + o.id + " is not below " + oldParentId);
					o.refParents.remove(Integer.valueOf(o.parentId));
				}
				commit();
				return true;
			}
		}

		@Override
		public void linkSords(String fromId, String[] toIds, LinkSordZ linkSordZ) throws RemoteException {
			synchronized (repo()) {
				Obj from = resolve(fromId);
				for (String toId : toIds) {
					Obj to = resolve(toId);
					if (to.id == from.id)
						continue;
					if (!from.links.contains(to.id))
						from.links.add(to.id);
					if (!to.links.contains(from.id))
						to.links.add(from.id);
				}
				commit();
			}
		}

		@Override
		public EditInfo createDoc(String parentId, String maskId, String docTemplate, EditInfoZ editInfoZ) throws RemoteException {
			synchronized (repo()) {
				EditInfo ei = new EditInfo();
				ei.setSord(newSord(parentId, maskId, DOCUMENT_TYPE));
				Document d = new Document();
				d.setObjId("-1");
				d.setDocs(new DocVersion[0]);
				d.setAtts(new DocVersion[0]);
				d.setSigs(new DocVersion[0]);
				d.setPreviews(new DocVersion[0]);
				ei.setDocument(d);
				return ei;
			}
		}

		@Override
		public EditInfo checkoutDoc(String objId, String docId, EditInfoZ editInfoZ, LockZ lockZ) throws RemoteException {
			synchronized (repo()) {
				Obj o = null;
				if (objId == null || objId.length() == 0) {
					// Without an object id, the object is found by the id (or GUID) of one of its versions.
					for (Obj c : state.objects.values()) {
						for (Ver v : c.versions) {
							if (docId != null && isVersion(v, docId))
								o = c;
						}
					}
					if (o == null)
						throw new RemoteException("Document not found: " + docId);
					docId = null;
				}
				else
					o = resolve(objId);
				lock(o, lockZ, userId);
				EditInfo ei = new EditInfo();
				ei.setSord(toSord(o));
				ei.setDocument(toDocument(o, docId));
				return ei;
			}
		}

		@Override
		public Document checkinDocBegin(Document document) throws RemoteException {
			synchronized (repo()) {
				Document d = new Document();
				d.setObjId(document.getObjId());
				d.setDocs(withUploadUrls(document.getDocs()));
				d.setAtts(withUploadUrls(document.getAtts()));
				d.setSigs(withUploadUrls(document.getSigs()));
				d.setPreviews(withUploadUrls(document.getPreviews()));
				return d;
			}
		}

		private DocVersion[] withUploadUrls(DocVersion[] dvs) {
			if (dvs == null)
				return null;
			for (DocVersion dv : dvs) {
				if (dv.getGuid() == null)
					dv.setUrl(docServer.newUploadUrl());
			}
			return dvs;
		}

		@Override
		public Document checkinDocEnd(Sord sord, SordZ sordZ, Document document, LockZ unlockZ) throws RemoteException {
			synchronized (repo()) {
				// Every version must have been posted before anything is written.
				for (DocVersion[] dvs : Arrays.asList(document.getDocs(), document.getAtts(), document.getSigs(), document.getPreviews())) {
					for (DocVersion dv : dvs != null ? dvs : new DocVersion[0]) {
						if (dv.getGuid() == null && !docServer.hasUpload(dv.getUploadResult()))
							throw new RemoteException("No content was uploaded for the version");
					}
				}
				Obj o;
				if (sord != null)
					o = writeSord(sord, DOCUMENT_TYPE);
				else
					o = resolve(document.getObjId());
				checkLock(o, userId);
				Document ret = new Document();
				ret.setObjId(String.valueOf(o.id));
				ret.setDocs(toVersions(storeVersions(document.getDocs(), o.versions, true)));
				ret.setAtts(toVersions(storeVersions(document.getAtts(), o.atts, true)));
				ret.setSigs(toVersions(storeVersions(document.getSigs(), o.sigs, true)));
				ret.setPreviews(toVersions(storeVersions(document.getPreviews(), o.previews, true)));
				unlock(o, unlockZ);
				commit();
				return ret;
			}
		}

		@Override
		public MapData checkoutMap(String domainName, String id, String[] keyNames, LockZ lockZ) throws RemoteException {
			synchronized (repo()) {
				Map<String, String> items = state.mapData.get(mapKey(domainName, id));
				if (items == null)
					throw new RemoteException("No map data for " + id + " in " + domainName);
				List<KeyValue> kvs = new ArrayList<KeyValue>();
				for (Map.Entry<String, String> e : items.entrySet()) {
					if (keyNames != null && !Arrays.asList(keyNames).contains(e.getKey()))
						continue;
					KeyValue kv = new KeyValue();
					kv.setKey(e.getKey());
					kv.setValue(e.getValue());
					kvs.add(kv);
				}
				MapData md = new MapData();
				md.setDomainName(domainName);
				md.setId(id);
				md.setItems(kvs.toArray(new KeyValue[0]));
				return md;
			}
		}

		@Override
		public void checkinMap(String domainName, String id, int objId, KeyValue[] items, LockZ unlockZ) throws RemoteException {
			synchronized (repo()) {
				String key = mapKey(domainName, objId > 0 ? String.valueOf(objId) : id);
				Map<String, String> stored = state.mapData.computeIfAbsent(key, k -> new LinkedHashMap<String, String>());
				if (items != null) {
					for (KeyValue kv : items) {
						if (kv.getValue() == null)
							stored.remove(kv.getKey());
						else
							stored.put(kv.getKey(), kv.getValue());
					}
				}
				commit();
			}
		}

		@Override
		public FindResult findFirstSords(FindInfo findInfo, int max, SordZ sordZ) throws RemoteException {
			synchronized (repo()) {
				return page(newSearch(search(findInfo)), 0, max, false);
			}
		}

		@Override
		public FindResult findNextSords(String searchId, int idx, int max, SordZ sordZ) throws RemoteException {
			synchronized (repo()) {
				return page(searchId, idx, max, false);
			}
		}

		@Override
		public FindResult findFirstWorkflows(FindWorkflowInfo findInfo, int max, WFDiagramZ wfDiagramZ) throws RemoteException {
			synchronized (repo()) {
				List<Integer> ids = new ArrayList<Integer>();
				for (Flow f : state.workflows) {
					if (findInfo.getType() != 0 && f.type != findInfo.getType())
						continue;
					if (!matches(findInfo.getName(), f.name))
						continue;
					if (findInfo.getTemplateId() != null && findInfo.getTemplateId().length() > 0
							&& findFlow(findInfo.getTemplateId(), true).id != f.templateId)
						continue;
					ids.add(f.id);
				}
				return page(newSearch(ids), 0, max, true);
			}
		}

		@Override
		public FindResult findNextWorkflows(String searchId, int idx, int max) throws RemoteException {
			synchronized (repo()) {
				return page(searchId, idx, max, true);
			}
		}

		@Override
		public void findClose(String searchId) throws RemoteException {
			synchronized (repo()) {
				searches.remove(searchId);
			}
		}

		@Override
		public DocMask checkoutDocMask(String maskId, DocMaskZ docMaskZ, LockZ lockZ) throws RemoteException {
			synchronized (repo()) {
				DocMask m = findMask(maskId);
				return GSON.fromJson(GSON.toJson(m), DocMask.class);
			}
		}

		@Override
		public Keyword[] checkoutKeywords(String[] ids, KeywordZ keywordZ, int max, LockZ lockZ) throws RemoteException {
			synchronized (repo()) {
				List<Keyword> ret = new ArrayList<Keyword>();
				for (String id : ids) {
					Keyword k = findKeyword(state.keywords, id);
					if (k == null)
						throw new RemoteException("Keyword list not found: " + id);
					ret.add(GSON.fromJson(GSON.toJson(k), Keyword.class));
				}
				return ret.toArray(new Keyword[0]);
			}
		}

		@Override
		public void checkinKeywords(Keyword[] keywords, LockZ unlockZ) throws RemoteException {
			synchronized (repo()) {
				for (Keyword k : keywords) {
					Keyword stored = findKeyword(state.keywords, k.getId());
					if (stored == null) {
						stored = new Keyword();
						stored.setId(k.getId());
						state.keywords.add(stored);
					}
					mergeKeyword(stored, k);
				}
				commit();
			}
		}

		@Override
		public void deleteKeywords(String[] ids, LockZ unlockZ) throws RemoteException {
			synchronized (repo()) {
				for (String id : ids) {
					if (findKeyword(state.keywords, id) == null)
						throw new RemoteException("Keyword not found: " + id);
				}
				// A keyword goes with its children, so a child named too may be gone already.
				for (String id : ids)
					removeKeyword(state.keywords, id);
				commit();
			}
		}

		@Override
		public KeywordsDynamicResult checkoutKeywordsDynamic(KeywordsDynamicInfo info) throws RemoteException {
			synchronized (repo()) {
				KeywordsDynamicResult res = new KeywordsDynamicResult();
				res.setKeyNames(new ArrayList<String>());
				res.setTable(new ArrayList<List<String>>());
				DocMaskLine focus = info.getMaskLineFocus();
				DynTable table = focus != null ? state.dynamicKeywords.get(focus.getKey()) : null;
				if (table == null)
					return res;
				// Rows whose column of the focused line starts with the line's current value.
				String value = "";
				if (info.getSord() != null && info.getSord().getObjKeys() != null) {
					for (ObjKey k : info.getSord().getObjKeys()) {
						if (focus.getKey().equalsIgnoreCase(k.getName()) && k.getData() != null && k.getData().length > 0 && k.getData()[0] != null)
							value = k.getData()[0];
					}
				}
				int col = 0;
				for (int i = 0; i < table.keyNames.size(); i++) {
					if (table.keyNames.get(i).equalsIgnoreCase(focus.getKey()))
						col = i;
				}
				res.getKeyNames().addAll(table.keyNames);
				for (List<String> row : table.rows) {
					if (row.size() > col && row.get(col).toLowerCase().startsWith(value.toLowerCase()))
						res.getTable().add(new ArrayList<String>(row));
				}
				return res;
			}
		}

		@Override
		public ConfigFile[] checkoutConfigFiles(String[] names, ConfigFileZ configFileZ, LockZ lockZ) throws RemoteException {
			synchronized (repo()) {
				boolean withData = configFileZ == null || configFileZ.getBset() != ConfigFileC.mbNoFileData.getBset();
				List<ConfigFile> ret = new ArrayList<ConfigFile>();
				for (String name : names) {
					String p = cfgPath(name);
					boolean wildcard = p.endsWith("/*") || p.equals("*");
					if (wildcard)
						p = p.equals("*") ? "" : p.substring(0, p.length() - 2);
					Cfg single = state.configFiles.get(p);
					if (!wildcard && single != null) {
						ret.add(toConfigFile(single, withData));
						continue;
					}
					// A directory: its files.
					int before = ret.size();
					for (Cfg c : state.configFiles.values()) {
						if (c.dir.equals(p))
							ret.add(toConfigFile(c, withData));
					}
					if (!wildcard && ret.size() == before)
						throw new RemoteException("Config file not found: " + name);
				}
				return ret.toArray(new ConfigFile[0]);
			}
		}

		@Override
		public void checkinConfigFiles(ConfigFile[] configFiles, LockZ unlockZ) throws RemoteException {
			synchronized (repo()) {
				for (ConfigFile cf : configFiles) {
					Cfg c = new Cfg();
					c.dir = cfgPath(cf.getDir() != null ? cf.getDir() : "");
					c.name = cf.getName();
					if (c.name == null || c.name.length() == 0 || c.name.contains("/"))
						throw new RemoteException("Invalid config file name: " + c.name);
					c.lastModified = cf.getLastModifiedISO() != null && cf.getLastModifiedISO().length() > 0
							? cf.getLastModifiedISO() : ISODate.now(TimeZone.getDefault());
					byte[] data = cf.getFileData() != null && cf.getFileData().getData() != null ? cf.getFileData().getData() : new byte[0];
					c.contentType = cf.getFileData() != null ? cf.getFileData().getContentType() : null;
					c.data = Base64.getEncoder().encodeToString(data);
					state.configFiles.put(c.dir.length() > 0 ? c.dir + "/" + c.name : c.name, c);
				}
				commit();
			}
		}

		@Override
		public void deleteConfigFiles(String[] names, LockZ unlockZ) throws RemoteException {
			synchronized (repo()) {
				for (String name : names) {
					if (state.configFiles.remove(cfgPath(name)) == null)
						throw new RemoteException("Config file not found: " + name);
				}
				commit();
			}
		}

		@Override
		public UserInfo[] checkoutUsers(String[] ids, CheckoutUsersZ checkoutUsersZ, LockZ lockZ) throws RemoteException {
			synchronized (repo()) {
				List<UserInfo> ret = new ArrayList<UserInfo>();
				if (ids == null) {
					boolean allUsers = checkoutUsersZ == null || checkoutUsersZ.getBset() == CheckoutUsersC.ALL_USERS.getBset();
					for (User u : state.users) {
						if (!allUsers || !u.group)
							ret.add(toUserInfo(u));
					}
				}
				else {
					for (String id : ids) {
						User u = findUser(id);
						if (u == null)
							throw new RemoteException("User not found: " + id);
						ret.add(toUserInfo(u));
					}
				}
				return ret.toArray(new UserInfo[0]);
			}
		}

		@Override
		public int startWorkFlow(String templFlowId, String flowName, String objId) throws RemoteException {
			synchronized (repo()) {
				Flow template = findFlow(templFlowId, true);
				Obj o = resolve(objId);
				List<WFNode> nodes = new ArrayList<WFNode>();
				for (WFNode n : template.nodes)
					nodes.add(copyNode(n));
				Flow f = startFlow(template, flowName, o, nodes, new ArrayList<AclItem>(template.acl));
				commit();
				return f.id;
			}
		}

		@Override
		public WFDiagram checkoutWorkflowTemplate(String flowId, String versionId, WFDiagramZ wfDiagramZ, LockZ lockZ) throws RemoteException {
			synchronized (repo()) {
				return toDiagram(findFlow(flowId, true));
			}
		}

		@Override
		public WFDiagram checkoutWorkFlow(String flowId, WFTypeZ wfTypeZ, WFDiagramZ wfDiagramZ, LockZ lockZ) throws RemoteException {
			synchronized (repo()) {
				return toDiagram(findFlow(flowId, false));
			}
		}

		@Override
		public int checkinWorkFlow(WFDiagram wfDiagram, WFDiagramZ wfDiagramZ, LockZ unlockZ) throws RemoteException {
			synchronized (repo()) {
				Flow f;
				if (wfDiagram.getId() <= 0) {
					if (wfDiagram.getType() != WFTypeC.ACTIVE || wfDiagram.getObjId() == null)
						throw new RemoteException("Only active workflows on an object can be started");
					Flow template = null;
					if (wfDiagram.getTemplateId() != null && wfDiagram.getTemplateId().length() > 0 && !wfDiagram.getTemplateId().equals("0"))
						template = findFlow(wfDiagram.getTemplateId(), true);
					List<AclItem> acl = wfDiagram.getAclItems() != null ? storedAcl(wfDiagram.getAclItems()) : new ArrayList<AclItem>();
					f = startFlow(template, wfDiagram.getName(), resolve(wfDiagram.getObjId()), storeNodes(wfDiagram.getNodes()), acl);
				}
				else {
					f = flowById(wfDiagram.getId());
					if (f == null)
						throw new RemoteException("Workflow not found: " + wfDiagram.getId());
					if (wfDiagram.getName() != null)
						f.name = wfDiagram.getName();
					if (wfDiagram.getNodes() != null)
						f.nodes = storeNodes(wfDiagram.getNodes());
					if (wfDiagram.getAclItems() != null)
						f.acl = storedAcl(wfDiagram.getAclItems());
				}
				commit();
				return f.id;
			}
		}

		@Override
		public Any executeRegisteredFunction(String functionName, Any param) throws RemoteException {
			repo();
			throw new RemoteException("Registered function not found: " + functionName);
		}

		@Override
		public String executeRegisteredFunctionString(String functionName, String param) throws RemoteException {
			repo();
			throw new RemoteException("Registered function not found: " + functionName);
		}
	}
}
