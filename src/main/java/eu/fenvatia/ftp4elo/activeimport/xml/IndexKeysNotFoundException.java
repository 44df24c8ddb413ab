package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Index keys that the target mask does not have.
 */
public class IndexKeysNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	private final List<String> missingKeys = new ArrayList<String>();

	public List<String> getMissingKeys()
	{
		return missingKeys;
	}
}
