/*
 * Holds the application's credentials as lists of web users, API keys, trusted hosts, API tokens
 * and client secrets, loaded from UTF-8 JSON with Gson. Lookup and registration go through the
 * network credential list, whose entries encrypt passwords and keep digests. isDirty reports
 * whether any user entry changed after loading, so a caller can decide to write the store back.
 */
package eu.fenvatia.ftp4elo.security;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CredentialStore
{
  /**
   * Gson uses the implicit no-argument constructor, so these initializers run and any section
   * missing from the JSON stays an empty list rather than null.
   */
  private APITokenList apiTokens = new APITokenList();
  private NetworkCredentialList networkCredentials = new NetworkCredentialList();
  private NetworkCredentialList apiKeys = new NetworkCredentialList();
  private NetworkCredentialList trustedHosts = new NetworkCredentialList();
  private AzureClientSecretCollection clientSecrets = new AzureClientSecretCollection();
  
  
  public NetworkCredentialList getNetworkCredentials()
  {
    return networkCredentials;
  }

  public void setNetworkCredentials(NetworkCredentialList networkCredentials)
  {
    this.networkCredentials = networkCredentials;
  }

  /**
   * @return the web users: the same list as getNetworkCredentials()
   */
  public NetworkCredentialList getUserCredentials()
  {
    return networkCredentials;
  }

  /**
   * @return the API keys: user name is the key's name, password digest the key's SHA-256 digest
   */
  public NetworkCredentialList getApiKeys()
  {
    return apiKeys;
  }

  /**
   * @return the trusted hosts: user name is the host's address or name; they sign in without credentials
   */
  public NetworkCredentialList getTrustedHosts()
  {
    return trustedHosts;
  }

  public AzureClientSecretCollection getClientSecrets()
  {
    return clientSecrets;
  }

  public APITokenList getApiTokens()
  {
    return apiTokens;
  }

  public void setApiTokens(APITokenList apiTokens)
  {
    this.apiTokens = apiTokens;
  }
  
  public static CredentialStore fromFile(File file) throws IOException
  {
    byte[] data = Files.readAllBytes(file.toPath());
    String json = new String(data, "UTF-8");
    return fromJson(json);
  }
  
  public static CredentialStore fromJson(String json)
  { 
    GsonBuilder gb = new GsonBuilder();
    Gson gson = gb.create();
    return gson.fromJson(json, CredentialStore.class);
  }
  
  /**
   * Only the user entries in networkCredentials are checked, and the first dirty one ends the
   * scan.
   */
  public boolean isDirty()
  {
    boolean ret = false;
    for(NetworkCredential nc : networkCredentials)
    {
      if(nc.isDirty())
      {
        ret = true;
        break;
      }
    }

    return ret;
  }
  
  public ArrayList<String> getRoles()
  {
    ArrayList<String> ret = new ArrayList<String>();
    
    return ret;
  }
  
  /**
   * Updates the entry matched by name or appends a new one, then sets the name and the password,
   * so the password is encrypted and its digest refreshed. A null roles list keeps the existing
   * roles; otherwise they are replaced. Exceptions from encryption propagate.
   */
  public NetworkCredential registerCredential(String userName, String password, List<String> roles) throws Exception
  {
    UserCredential nc = networkCredentials.getByName(userName);
    if(nc == null)
      networkCredentials.add(nc = new UserCredential());
    
    nc.setUserName(userName);
    nc.setPassword(password);
    
    if(roles != null)
    {
      nc.getRoles().clear();
      for(String r : roles)
        nc.getRoles().add(r);
    }
    
    return nc;
  }
  
}
