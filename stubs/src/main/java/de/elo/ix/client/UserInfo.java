// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * A user or a group.
 */
public class UserInfo {

	private int id;

	private String name;

	private int type;

	private int[] groupList;

	private String[] userProps;

	public UserInfo() {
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

	public int[] getGroupList() {
		return groupList;
	}

	public void setGroupList(int[] groupList) {
		this.groupList = groupList;
	}

	public String[] getUserProps() {
		return userProps;
	}

	public void setUserProps(String[] userProps) {
		this.userProps = userProps;
	}
}
