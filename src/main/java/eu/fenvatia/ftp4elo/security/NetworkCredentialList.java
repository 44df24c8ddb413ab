/*
 * A list of user credentials with a name lookup used by the store and its realm.
 */
package eu.fenvatia.ftp4elo.security;

import java.util.ArrayList;

public class NetworkCredentialList extends ArrayList<UserCredential>
{
  private static final long serialVersionUID = 1L;

  /**
   * Finds a credential by user name or by "domain\\user", ignoring case.
   */
  public UserCredential getByName(String name)
  {
    UserCredential ret = null;
    
    for(UserCredential nc : this )
    {
      // The first match in list order wins. A null name throws NullPointerException, and no match
      // returns null.
      if(name.equalsIgnoreCase(nc.getUserName()) || name.equalsIgnoreCase(nc.getFullName()))
      {
        ret = nc;
        break;
      }
    }
    
    return ret;
  }
  
  public void ensureDigests()
  {
    
  }
}
