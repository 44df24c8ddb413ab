package eu.fenvatia.parsers;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;

/**
 * Conversions and string helpers for expression values.
 */
public class ExpressionUtils {

	/** separator of multi-values */
	public static final String MULTI_VALUE_DELIMITER = "\u00b6";

	/** prefix of a multi-value with two or more items */
	public static final String MULTI_VALUE_PREFIX = "\u00b6\u00b6";

	/** text form of a date */
	public static final String DEFAULT_DATE_PATTERN = "yyyyMMddHHmmss";

	/**
	 * Converts a value to its text. Dates become yyyyMMddHHmmss, whole floating point numbers
	 * lose their ".0", arrays and collections become a multi-value (items joined with the pilcrow,
	 * prefixed with two of them when there are two or more items).
	 *
	 * @param value the value
	 * @return the text, null for null
	 */
	public static String convertToString(Object value)
	{
		if (value == null)
			return null;
		if (value instanceof String)
			return (String) value;
		if (value instanceof Date)
			return new SimpleDateFormat(DEFAULT_DATE_PATTERN).format((Date) value);
		if (value instanceof Double || value instanceof Float)
		{
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return value.toString();
			return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		}
		if (value instanceof Object[])
			return toMultiValue((Object[]) value);
		if (value instanceof Collection)
			return toMultiValue(((Collection<?>) value).toArray());
		return value.toString();
	}

	private static String toMultiValue(Object[] items)
	{
		String ret = join(items, MULTI_VALUE_DELIMITER);
		if (items.length > 1)
			ret = MULTI_VALUE_PREFIX + ret;
		return ret;
	}

	/**
	 * The items of a text: a multi-value ("¶¶a¶b") split at the pilcrow, anything else as one item.
	 */
	public static String[] splitMultiValue(String value)
	{
		if (value.startsWith(MULTI_VALUE_PREFIX))
			return value.substring(MULTI_VALUE_PREFIX.length()).split(MULTI_VALUE_DELIMITER, -1);
		return new String[] { value };
	}

	/**
	 * Converts a value to an integer.
	 *
	 * @param value the value (number, boolean or numeric text)
	 * @return the integer, or null when the value does not convert
	 */
	public static Integer convertToInt(Object value)
	{
		if (value == null)
			return null;
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1 : 0;
		String s = convertToString(value).trim();
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException ex)
		{
			try
			{
				return (int) Double.parseDouble(s);
			}
			catch (NumberFormatException ex2)
			{
				return null;
			}
		}
	}

	/**
	 * Converts a value to a boolean: true for Boolean.TRUE, a number other than 0, and the texts
	 * "true" or "1" (any case).
	 *
	 * @param value the value
	 * @return the boolean, false for null
	 */
	public static boolean convertToBool(Object value)
	{
		if (value == null)
			return false;
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		String s = convertToString(value).trim();
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	/**
	 * @param s text
	 * @return true for null or ""
	 */
	public static boolean isEmptyString(String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * @param s text
	 * @return true when the text is a whole number (digits with an optional sign)
	 */
	public static boolean isNumeric(String s)
	{
		return s != null && s.matches("[+-]?\\d+");
	}

	/**
	 * Joins the items' texts; null items give "".
	 *
	 * @param items items
	 * @param delimiter separator
	 * @return the joined text, "" for null
	 */
	public static String join(Object[] items, String delimiter)
	{
		if (items == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++)
		{
			if (i > 0)
				sb.append(delimiter);
			String s = convertToString(items[i]);
			if (s != null)
				sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Joins the items' texts; null items give "".
	 *
	 * @param items items
	 * @param delimiter separator
	 * @return the joined text, "" for null
	 */
	public static String join(Collection<?> items, String delimiter)
	{
		if (items == null)
			return "";
		return join(items.toArray(), delimiter);
	}

	/**
	 * @param items items
	 * @return the items without duplicates, in their first order
	 */
	public static Object[] distinct(String[] items)
	{
		return new LinkedHashSet<String>(java.util.Arrays.asList(items)).toArray();
	}

	/**
	 * Prepends pad until the text has at least len characters.
	 *
	 * @param s text
	 * @param pad padding
	 * @param len length
	 * @return padded text
	 */
	public static String padLeft(String s, String pad, int len)
	{
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (pad.length() > 0 && sb.length() < len)
			sb.insert(0, pad);
		return sb.toString();
	}

	/**
	 * Converts a value to text, dates with the given pattern.
	 *
	 * @param value value
	 * @param datePattern SimpleDateFormat pattern for dates
	 * @return the text
	 */
	public static String toString(Object value, String datePattern)
	{
		if (value instanceof Date)
			return new SimpleDateFormat(datePattern).format((Date) value);
		return convertToString(value);
	}
}
