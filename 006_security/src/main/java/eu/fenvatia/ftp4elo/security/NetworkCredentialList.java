package eu.fenvatia.ftp4elo.security;

import java.util.ArrayList;

public class NetworkCredentialList extends ArrayList<NetworkCredential>
{
  private static final long serialVersionUID = 1L;

  /**
   * Finds a credential by user name or by "domain\\user", ignoring case.
   */
  public NetworkCredential getByName(String name)
  {
    NetworkCredential ret = null;
    
    for(NetworkCredential nc : this )
    {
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
