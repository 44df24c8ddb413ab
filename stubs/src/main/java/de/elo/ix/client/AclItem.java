// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * One access control entry: a user or group and its access bits (AccessC).
 */
public class AclItem {

	private int access;

	private int id;

	private String name;

	private int type;

	public AclItem() {
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
