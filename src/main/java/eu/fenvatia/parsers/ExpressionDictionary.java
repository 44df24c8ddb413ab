package eu.fenvatia.parsers;

import java.util.TreeMap;

/**
 * Values for the expression language. A key is a placeholder token with its brackets, e.g.
 * "{name}" (meta data and system values), "[name]" (index values) or "&lt;name&gt;" (variables).
 * Keys compare without regard to case, so "{MetaKey}" and "{metakey}" are the same entry; the
 * case of the first put is kept.
 */
public class ExpressionDictionary extends TreeMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public ExpressionDictionary()
	{
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
