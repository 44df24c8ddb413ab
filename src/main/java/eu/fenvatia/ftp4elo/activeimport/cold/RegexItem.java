/*
 * Holds one regular expression and the options stored beside it, and compiles the expression only
 * when first asked for its pattern.
 */
package eu.fenvatia.ftp4elo.activeimport.cold;

import com.google.code.regexp.NamedPattern;

/**
 * A regular expression whose named groups become meta keys.
 */
public class RegexItem extends RecognitionItem {
	protected String regex = "";
	protected String filterChars;
	protected boolean conditionalItem;
	protected boolean truncateText;
	/**
	 * The compiled form of regex; it stays null until getRegexObject needs it.
	 */
	private NamedPattern regexObject;

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
		// Drops the compiled pattern so that the next getRegexObject compiles the new expression
		// instead of returning the old one.
		this.regexObject = null;
	}

	public NamedPattern getRegexObject() {
		// Compiles once and reuses the result on every later call until setRegex changes the
		// expression.
		if (regexObject == null)
			regexObject = NamedPattern.compile(regex);
		return regexObject;
	}

	/** Characters removed from the text before matching (escapes as in {@link EscapeCharDecoder}). */
	public String getFilterChars() {
		return filterChars;
	}

	public void setFilterChars(String filterChars) {
		this.filterChars = filterChars;
	}

	public boolean isConditionalItem() {
		return conditionalItem;
	}

	public void setConditionalItem(boolean conditionalItem) {
		this.conditionalItem = conditionalItem;
	}

	public boolean isTruncateText() {
		return truncateText;
	}

	public void setTruncateText(boolean truncateText) {
		this.truncateText = truncateText;
	}
}
