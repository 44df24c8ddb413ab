// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * A workflow started on an object.
 */
public class WFDiagram {

	private int id;

	private String guid;

	private String name;

	private String objId;

	private String templateId;

	private int type;

	private WFNode[] nodes;

	private AclItem[] aclItems;

	public WFDiagram() {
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public WFNode[] getNodes() {
		return nodes;
	}

	public void setNodes(WFNode[] nodes) {
		this.nodes = nodes;
	}

	public AclItem[] getAclItems() {
		return aclItems;
	}

	public void setAclItems(AclItem[] aclItems) {
		this.aclItems = aclItems;
	}
}
