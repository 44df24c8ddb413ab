package eu.fenvatia.ftp4elo.security;

/**
 * A user of the web server: a network credential (name, encrypted password, digest, roles) as the
 * credential store holds it.
 */
public class UserCredential extends NetworkCredential
{
  /**
   * @return the lowercase hex SHA-256 digest of the clear-text password
   */
  public String getDigestSHA256()
  {
    return getPasswordDigest();
  }
}
