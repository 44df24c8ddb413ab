/*
 * Breaks free-text postal addresses into name1, name2, street, postal code, city and country. A
 * single string is cut into trimmed, non-empty lines and passed to the array form. That form first
 * assigns fields by position, then rebuilds them around the last line whose first word looks like
 * a postal code. Exceptions in either pass are swallowed, so a partial parse keeps whatever was
 * set before the failure.
 */
package eu.fenvatia.ftp4elo.activeimport.cold;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressInformation {
	protected String name1 = "";
	protected String name2 = "";
	protected String street = "";
	protected String postalcode = "";
	protected String city = null;
	protected String country = "";

	public AddressInformation() {

	}

	public AddressInformation(String txt) {
		init(txt);
	}

	public AddressInformation(String[] lines) {
		init(lines);
	}

	/**
	 * An index past the end yields "" instead of throwing, which lets the positional pass run on
	 * short input; control characters become spaces.
	 */
	private String getValue(String[] array, int index) {
		if (index < array.length)
			return replaceLowLevelChars(array[index], " ");
		else
			return "";
	}

	private void init(String txt) {
		// A CRLF anywhere wins, then a bare CR, else LF, and only that one delimiter splits the
		// whole text.
		String delimiter = "\n";

		if (txt.contains("\r\n"))
			delimiter = "\r\n";
		else if (txt.contains("\r"))
			delimiter = "\r";

		var lines = txt.split(delimiter);

		var nonEmptyLines = new ArrayList<String>();
		for (int i = 0; i < lines.length; i++) {
			lines[i] = lines[i].trim();
			if (lines[i].length() == 0)
				continue;

			nonEmptyLines.add(lines[i]);
		}

		init(nonEmptyLines.toArray(new String[0]));
	}

	/**
	 * First assigns by position: 0 name1, 1 name2, 2 street, 3 "postal city". If a line
	 * starts with a postal token, the fields are reassigned relative to the last such line.
	 */
	private void init(String[] lines) {
		try {
			this.name1 = this.getValue(lines, 0).trim();
			this.name2 = this.getValue(lines, 1).trim();
			this.street = this.getValue(lines, 2).trim();
			this.postalcode = splitPLZOrt(this.getValue(lines, 3))[0].trim();
			this.city = splitPLZOrt(this.getValue(lines, 3))[1].trim();
		} catch (Exception ex) {
		}

		// The first word must be wholly 4-5 digits or 1-9 letters, a hyphen and 4-5 digits, so
		// "12345" and "D-12345" match but "123" or "Main" do not.
		Pattern rex = Pattern.compile("([a-zA-Z]{1,9}-[0-9]{4,5})|([0-9]{4,5})");
		int i;
		try {
			// Goes up from the last line. A line without a space has no postal token to test and is
			// skipped.
			for (i = lines.length - 1; i >= 0; i--) {
				int matchIndex = lines[i].indexOf(" ");
				if (matchIndex == -1)
					continue;

				String part = lines[i].substring(0, matchIndex).trim();
				Matcher mat = rex.matcher(part);
				if (mat.matches()) {
					this.postalcode = splitPLZOrt(lines[i])[0].trim();
					this.city = splitPLZOrt(lines[i])[1].trim();
					// The next line becomes country and the previous one street; with no next
					// line, country keeps its earlier value.
					if (i + 1 <= lines.length - 1)
						this.country = lines[i + 1].trim();
					if (i - 1 >= 0)
						this.street = lines[i - 1].trim();
					// A postal line at index 0 or 1 leaves no room for names, so both are cleared.
					if (i - 2 < 0) {
						this.name1 = "";
						this.name2 = "";
						return;
					}
					if (i - 2 == 0) {
						this.name1 = lines[i - 2].trim();
						this.name2 = "";
						return;
					}
					this.name1 = this.getValue(lines, 0);
					this.name2 = this.getValue(lines, 1);
					for (int j = 2; j < i - 1; j++) {
						this.name2 += " " + this.getValue(lines, j);
					}
					return;
				}
			}
		} catch (Exception ex) {
			ex.toString();
		}
	}

	private String replaceLowLevelChars(String str) {
		return replaceLowLevelChars(str, "");
	}

	private String replaceLowLevelChars(String str, String replace) {
		String ret = "";

		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) < 32 && str.charAt(i) != '\t')
				ret += replace;
			else
				ret += str.charAt(i);
		}

		return ret;
	}

	/**
	 * Splits at the first space after control characters become spaces; later spaces stay in the
	 * city part, so "12345 New Town" gives {"12345", "New Town"} and text without a space gives
	 * {text, ""}.
	 */
	private String[] splitPLZOrt(String str) {
		String[] ret = new String[]{"", ""};
		int idx = 0;

		str = replaceLowLevelChars(str, " ").trim();

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			if (c == ' ' && idx == 0) {
				idx++;
				continue;
			}

			ret[idx] += c;
		}

		ret[0] = ret[0].trim();
		ret[1] = ret[1].trim();

		return ret;
	}

	/**
	 * DocType turns each declared zero-parameter method starting with get into a field name such
	 * as "Addr.City", so adding or renaming such a method changes its table columns.
	 */
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getName1() {
		return name1;
	}

	public void setName1(String name1) {
		this.name1 = name1;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public String getPostalcode() {
		return postalcode;
	}

	public void setPostalcode(String postalcode) {
		this.postalcode = postalcode;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}
}
