/*
 * Represents one account: a user name, an optional domain, roles, an encrypted password and a
 * SHA-256 hex digest of its clear text. Setting a password encrypts clear input and derives the
 * digest, and reading it decrypts again. The transient dirty flag marks changes so a store can
 * tell it must be saved.
 */
package eu.fenvatia.ftp4elo.security;

import de.elo.security.Utils;

import java.util.ArrayList;

import org.apache.commons.codec.digest.DigestUtils;

public class NetworkCredential
{
  private String userName;
  private String password;
  private String passwordDigest;
  private String domainName;
  /**
   * Transient, so Gson neither writes nor reads it, and a loaded credential starts clean.
   */
  private transient boolean dirty;
  
  private ArrayList<String> roles = new ArrayList<String>();

  public String getFullName()
  {
    String ret = userName;
    // With domain "CORP" and user "bob" the result is CORP\bob; a null or empty domain gives just
    // the user name.
    if(domainName != null && domainName.length() > 0)
      ret = domainName + "\\" + ret;
    
    return ret;
  }

  public String getUserName()
  {
    return userName;
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public String getPassword() throws Exception
  {
    if(password != null && password.length() > 0 && Utils.isEncrypted1(password))
      return Utils.decryptPassword1(password);
    
    return password;
  }

  /**
   * Stores the password encrypted and keeps a SHA-256 digest of the clear text;
   * the credential is flagged dirty when either changes.
   */
  public void setPassword(String password) throws Exception
  {
    if( password != null && password.length() > 0 )
    {
      String decPwd = null;
      
      // Clear text is encrypted for storage; input that is already encrypted is decrypted only to
      // compute the digest.
      if( Utils.isEncrypted1(password) == false )
      {
        decPwd = password;
        password = Utils.encryptPassword1(password);
        dirty = true;
      }
      else
        decPwd = Utils.decryptPassword1(password);
      
      if(decPwd != null && decPwd.length() > 0)
      {
        String sha256 = DigestUtils.sha256Hex(decPwd);
        // The comparison ignores case, so an equal digest stored in upper case does not mark the
        // credential dirty.
        if(sha256.equalsIgnoreCase(passwordDigest) == false)
        {
          dirty = true;
          passwordDigest = sha256;
        }
      }
    }
    
    // A null or empty password is stored as given and leaves the old digest in place.
    this.password = password;
  }

  public String getDomainName()
  {
    return domainName;
  }

  public void setDomainName(String domainName)
  {
    this.domainName = domainName;
  }

  public ArrayList<String> getRoles()
  {
    return roles;
  }

  public void setRoles(ArrayList<String> roles)
  {
    this.roles = roles;
  }

  public String getPasswordDigest()
  {
    return passwordDigest;
  }

  public void setPasswordDigest(String passwordDigest)
  {
    this.passwordDigest = passwordDigest;
  }
  
  public boolean hasDigest()
  {
    if( passwordDigest != null && passwordDigest.length() > 0 )
      return( true );
    
    return( false );
  }

  public boolean hasRoles()
  {
    if( roles != null && roles.size() > 0 )
      return( true );
    
    return( false );
  }
  
  public boolean isEncrypted()
  {
    if(password != null && password.length() > 0)
      return Utils.isEncrypted1(password);
    
    return false;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  public void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }

  
  
}
