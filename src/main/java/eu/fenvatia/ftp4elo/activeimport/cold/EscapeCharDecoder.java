package eu.fenvatia.ftp4elo.activeimport.cold;

/**
 * Decodes the escapes \t \n \r \f \\ and \\uXXXX in a text; other characters stay.
 */
public class EscapeCharDecoder {

	public static String decode(String text) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '\\' || i + 1 >= text.length()) {
				ret.append(c);
				continue;
			}
			char n = text.charAt(++i);
			if (n == 'u' && i + 4 < text.length()) {
				ret.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
				i += 4;
			} else
				ret.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n == 'f' ? '\f' : n);
		}
		return ret.toString();
	}
}
