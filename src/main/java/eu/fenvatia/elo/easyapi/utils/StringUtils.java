package eu.fenvatia.elo.easyapi.utils;

/**
 * Small string helpers.
 */
public class StringUtils
{
	/**
	 * @return true for null and for the empty string
	 */
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}
}
