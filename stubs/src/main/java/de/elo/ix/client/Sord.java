// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * A repository object: a folder (type below 254) or a document (type 254 and above).
 */
public class Sord {

	private int id;

	private String guid;

	private int parentId;

	private String name;

	private String desc;

	private int type;

	private int mask;

	private String maskName;

	private ObjKey[] objKeys;

	private DocVersion docVersion;

	private SordDetails details;

	private String xDateIso;

	private String iDateIso;

	private String delDateIso;

	private AclItem[] aclItems;

	private SordLink[] links;

	public Sord() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMask() {
		return mask;
	}

	public void setMask(int mask) {
		this.mask = mask;
	}

	public String getMaskName() {
		return maskName;
	}

	public void setMaskName(String maskName) {
		this.maskName = maskName;
	}

	public ObjKey[] getObjKeys() {
		return objKeys;
	}

	public void setObjKeys(ObjKey[] objKeys) {
		this.objKeys = objKeys;
	}

	public DocVersion getDocVersion() {
		return docVersion;
	}

	public void setDocVersion(DocVersion docVersion) {
		this.docVersion = docVersion;
	}

	public SordDetails getDetails() {
		return details;
	}

	public void setDetails(SordDetails details) {
		this.details = details;
	}

	public String getXDateIso() {
		return xDateIso;
	}

	public void setXDateIso(String xDateIso) {
		this.xDateIso = xDateIso;
	}

	public String getIDateIso() {
		return iDateIso;
	}

	public void setIDateIso(String iDateIso) {
		this.iDateIso = iDateIso;
	}

	public String getDelDateIso() {
		return delDateIso;
	}

	public void setDelDateIso(String delDateIso) {
		this.delDateIso = delDateIso;
	}

	public AclItem[] getAclItems() {
		return aclItems;
	}

	public void setAclItems(AclItem[] aclItems) {
		this.aclItems = aclItems;
	}

	public SordLink[] getLinks() {
		return links;
	}

	public void setLinks(SordLink[] links) {
		this.links = links;
	}
}
