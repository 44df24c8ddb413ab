package eu.fenvatia.ftp4elo.security;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.connector.Request;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Signs a request in by its query parameter "apikey": a key whose SHA-256 digest belongs to one of the
 * store's API keys gets that key's name and roles. Fails silently otherwise.
 */
public class APITokenAuthenticator extends AuthenticatorBase
{
  private final CredentialStore store;

  public APITokenAuthenticator(CredentialStore store)
  {
    this.store = store;
  }

  @Override
  protected boolean doAuthenticate(Request request, HttpServletResponse response) throws IOException
  {
    // the query string's: a form body stays unread for the servlet (POST /xmlimport reads it raw)
    String key = request.getCoyoteRequest().getParameters().getParameter("apikey");
    if(key == null || key.length() == 0)
      return false;

    String digest = DigestUtils.sha256Hex(key);
    for(UserCredential uc : store.getApiKeys())
    {
      if(digest.equalsIgnoreCase(uc.getDigestSHA256()))
      {
        register(request, response, new GenericPrincipal(uc.getUserName(), uc.getRoles()), getAuthMethod(), uc.getUserName(), null);
        return true;
      }
    }
    return false;
  }

  @Override
  protected String getAuthMethod()
  {
    return "APITOKEN";
  }
}
