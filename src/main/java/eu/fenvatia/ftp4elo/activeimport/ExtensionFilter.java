package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * File name filter on a list of patterns: "*.ext" or ".ext" (extension), "*" (every file),
 * "?name" (exactly that file name), other texts with "*" as wildcard. Directories never match.
 */
public class ExtensionFilter implements FilenameFilter {

	/** mode: accept the files matching one of the patterns */
	public static final int MODE_FILTER = 0;

	/** mode: only count the files per pattern, accept none */
	public static final int MODE_COUNT = 1;

	private final String[] patterns;
	private final boolean ignoreCase;
	private final int mode;
	private final int[] counters;

	/**
	 * @param patterns patterns separated by "|" or ";"
	 * @param ignoreCase compare names without regard to case
	 */
	public ExtensionFilter(String patterns, boolean ignoreCase)
	{
		this(splitPatterns(patterns), ignoreCase);
	}

	/**
	 * @param patterns patterns
	 * @param ignoreCase compare names without regard to case
	 */
	public ExtensionFilter(String[] patterns, boolean ignoreCase)
	{
		this(patterns, ignoreCase, MODE_FILTER);
	}

	/**
	 * @param patterns patterns
	 * @param ignoreCase compare names without regard to case
	 * @param mode MODE_FILTER or MODE_COUNT
	 */
	public ExtensionFilter(String[] patterns, boolean ignoreCase, int mode)
	{
		this.patterns = patterns != null ? patterns : new String[0];
		this.ignoreCase = ignoreCase;
		this.mode = mode;
		this.counters = new int[this.patterns.length];
	}

	private static String[] splitPatterns(String patterns)
	{
		List<String> ret = new ArrayList<String>();
		if (patterns != null)
		{
			for (String p : patterns.split("[|;]"))
			{
				if (p.trim().length() > 0)
					ret.add(p.trim());
			}
		}
		return ret.toArray(new String[0]);
	}

	/**
	 * Counts the file under the first pattern it matches.
	 */
	@Override
	public boolean accept(File dir, String name)
	{
		int index = checkFilter(dir, name, this.patterns, this.ignoreCase);
		if (index == -1)
			return false;

		this.counters[index]++;
		return this.mode != MODE_COUNT;
	}

	/**
	 * @return per pattern, the number of accepted (or counted) files whose first matching pattern
	 *         it is
	 */
	public int[] getCounters()
	{
		return this.counters;
	}

	/**
	 * Finds the first pattern a file name matches.
	 *
	 * @param dir directory of the file (null: not checked for being a directory)
	 * @param name file name
	 * @param patterns patterns
	 * @param ignoreCase compare names without regard to case
	 * @return index of the first matching pattern, -1 if none matches
	 */
	public static int checkFilter(File dir, String name, String[] patterns, boolean ignoreCase)
	{
		if (name == null || patterns == null)
			return -1;

		if (dir != null && new File(dir, name).isDirectory())
			return -1;

		String fileName = ignoreCase ? name.toLowerCase() : name;

		for (int i = 0; i < patterns.length; i++)
		{
			String pattern = patterns[i];
			if (pattern == null)
				continue;
			pattern = pattern.trim();
			if (pattern.length() == 0)
				continue;
			if (ignoreCase)
				pattern = pattern.toLowerCase();

			if (matches(fileName, pattern))
				return i;
		}
		return -1;
	}

	private static boolean matches(String name, String pattern)
	{
		if (pattern.startsWith("?"))
			return name.equals(pattern.substring(1));
		if (pattern.equals("*"))
			return true;
		if (pattern.startsWith("*.") && pattern.indexOf('*', 1) == -1)
			return name.endsWith(pattern.substring(1));
		if (pattern.indexOf('*') != -1)
		{
			StringBuilder regex = new StringBuilder();
			for (String part : pattern.split("\\*", -1))
			{
				if (regex.length() > 0)
					regex.append(".*");
				regex.append(java.util.regex.Pattern.quote(part));
			}
			return name.matches(regex.toString());
		}
		if (pattern.startsWith("."))
			return name.endsWith(pattern);
		return name.endsWith("." + pattern);
	}
}
