package eu.fenvatia.elo.easyapi;

/**
 * A repository user: its login name and the ids of the groups it belongs to.
 */
public class ELOUser
{
	private String m_userName = null;
	private int[] m_groupList = new int[0];

	public ELOUser()
	{
	}

	public String getUserName()
	{
		return m_userName;
	}

	public void setUserName(String userName)
	{
		m_userName = userName;
	}

	/**
	 * @return the ids of the user's groups, never null
	 */
	public int[] getGroupList()
	{
		return m_groupList;
	}

	public void setGroupList(int[] groupList)
	{
		m_groupList = groupList != null ? groupList : new int[0];
	}
}
