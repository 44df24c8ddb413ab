package eu.fenvatia.ftp4elo.security;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.connector.Request;
import org.apache.catalina.realm.GenericPrincipal;

/**
 * Signs in, without credentials, a request from a trusted host of the credential store (found
 * through the context's CredentialStoreRealm) by its address: the host's entry gives the name and roles. Fails
 * silently for every other host.
 */
public class NoAuthAuthenticator extends AuthenticatorBase
{
  @Override
  protected boolean doAuthenticate(Request request, HttpServletResponse response) throws IOException
  {
    if(!(context.getRealm() instanceof CredentialStoreRealm))
      return false;

    CredentialStore store = ((CredentialStoreRealm)context.getRealm()).getStore();
    UserCredential host = store.getTrustedHosts().getByName(request.getRemoteAddr());
    if(host == null)
      return false;

    register(request, response, new GenericPrincipal(host.getUserName(), host.getRoles()), getAuthMethod(), null, null);
    return true;
  }

  @Override
  protected String getAuthMethod()
  {
    return "NONE";
  }
}
