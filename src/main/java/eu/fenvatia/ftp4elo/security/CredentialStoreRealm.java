package eu.fenvatia.ftp4elo.security;

import java.security.NoSuchAlgorithmException;
import java.security.Principal;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.MessageDigestCredentialHandler;
import org.apache.catalina.realm.RealmBase;

public class CredentialStoreRealm extends RealmBase
{
  private CredentialStore store;
  
  public CredentialStoreRealm(CredentialStore store) throws NoSuchAlgorithmException
  {
    MessageDigestCredentialHandler ch = new MessageDigestCredentialHandler();    
    ch.setAlgorithm("sha-256");

    
    this.store = store;
    this.setCredentialHandler(ch);
  }

  public CredentialStore getStore()
  {
    return store;
  }

  /**
   * Returns the stored SHA-256 digest of the credential instead of the
   * password itself; the credential handler compares against this digest.
   */  
  @Override
  protected String getPassword(String userName)
  {
    NetworkCredential nc = store.getNetworkCredentials().getByName(userName);
    if( nc != null )
    {
      // return the sha256 digest of the saved credential
      return( nc.getPasswordDigest() );
    }
    
    // user not found
    return(null);
  }
  
  @Override
  protected Principal getPrincipal(String userName)
  {
    NetworkCredential nc = store.getNetworkCredentials().getByName(userName);
    
    // if credentials are found, make up local principal
    if( nc != null && nc.hasDigest() )
    {
      return( new GenericPrincipal(nc.getUserName(), nc.getRoles()) );
    }
    
    // user not found
    return(null);
  }
}
