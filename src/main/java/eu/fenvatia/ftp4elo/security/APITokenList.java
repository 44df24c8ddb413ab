/*
 * A list of API token strings, held by the credential store.
 */
package eu.fenvatia.ftp4elo.security;

import java.util.ArrayList;

public class APITokenList extends ArrayList<String>
{
  private static final long serialVersionUID = 1797527339749285566L;
  
}
