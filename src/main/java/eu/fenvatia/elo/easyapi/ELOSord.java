package eu.fenvatia.elo.easyapi;

import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;

import eu.fenvatia.parsers.ExpressionUtils;

/**
 * A repository object (Sord) with helpers to set its index values by key name. Changes are made
 * on the Sord object only; the caller checks it in.
 */
public class ELOSord
{
	private Sord m_sord = null;

	/** The wrapper is not needed by the helpers here. */
	public ELOSord(Sord sord, ELOIXWrapper ixWrapper)
	{
		m_sord = sord;
	}

	/**
	 * Sets the value of the index line with the given key name (ignoring case). A key the object
	 * does not have yet is added with id -1, so the server matches it by name. A value starting
	 * with "¶¶" is split into several values ("¶¶a¶b" gives "a" and "b"); null clears the line.
	 */
	public void setMetaValue(String key, String value)
	{
		ObjKey[] keys = m_sord.getObjKeys();
		if (keys == null)
			keys = new ObjKey[0];
		ObjKey objKey = null;
		for (ObjKey k : keys)
		{
			if (k.getName() != null && k.getName().equalsIgnoreCase(key))
			{
				objKey = k;
				break;
			}
		}
		if (objKey == null)
		{
			objKey = new ObjKey();
			objKey.setId(-1);
			objKey.setName(key);
			ObjKey[] newKeys = new ObjKey[keys.length + 1];
			System.arraycopy(keys, 0, newKeys, 0, keys.length);
			newKeys[keys.length] = objKey;
			m_sord.setObjKeys(newKeys);
		}
		objKey.setData(splitValue(value));
	}

	/**
	 * "¶¶a¶b" gives {"a","b"}, "a" gives {"a"}, null gives an empty array.
	 */
	private static String[] splitValue(String value)
	{
		if (value == null)
			return new String[0];
		return ExpressionUtils.splitMultiValue(value);
	}
}
