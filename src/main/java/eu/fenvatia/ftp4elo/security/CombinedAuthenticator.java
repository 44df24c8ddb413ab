package eu.fenvatia.ftp4elo.security;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.catalina.Container;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.connector.Request;

/**
 * Tries its authenticators in order; the first that signs the request in wins. All but the last
 * fail silently, the last one answers the request (e.g. Basic with its 401 challenge).
 */
public class CombinedAuthenticator extends AuthenticatorBase
{
  private final AuthenticatorBase[] authenticators;

  public CombinedAuthenticator(AuthenticatorBase[] authenticators)
  {
    this.authenticators = authenticators;
  }

  @Override
  public void setContainer(Container container)
  {
    super.setContainer(container);
    for(AuthenticatorBase a : authenticators)
      a.setContainer(container);
  }

  @Override
  protected boolean doAuthenticate(Request request, HttpServletResponse response) throws IOException
  {
    for(AuthenticatorBase a : authenticators)
    {
      if(a.authenticate(request, response))
        return true;
    }
    return false;
  }

  @Override
  protected String getAuthMethod()
  {
    return "COMBINED";
  }

  @Override
  protected void startInternal() throws LifecycleException
  {
    for(AuthenticatorBase a : authenticators)
      a.start();
    super.startInternal();
  }

  @Override
  protected void stopInternal() throws LifecycleException
  {
    super.stopInternal();
    for(AuthenticatorBase a : authenticators)
      a.stop();
  }
}
