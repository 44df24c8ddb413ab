package eu.fenvatia.elo.easyapi;

import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a mask's automatic filing template (DocMask index) from an object's index values:
 * each [KEY] becomes the value of the index line KEY (several values joined with a space, an
 * empty text when there is none), e.g. "¶Customers¶[CUSTNO]" or "CUSTNO=[CUSTNO]".
 */
public class ELOArcPathCompiler
{
	private static final Pattern TOKEN = Pattern.compile("\\[([^\\[\\]]+)\\]");

	public ELOArcPathCompiler()
	{
	}

	public String compile(String template, Sord sord)
	{
		Matcher m = TOKEN.matcher(template);
		StringBuilder sb = new StringBuilder();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(value(sord, m.group(1))));
		m.appendTail(sb);
		return sb.toString();
	}

	private static String value(Sord sord, String keyName)
	{
		for (ObjKey key : sord.getObjKeys() != null ? sord.getObjKeys() : new ObjKey[0])
		{
			if (keyName.equalsIgnoreCase(key.getName()) && key.getData() != null)
				return String.join(" ", key.getData());
		}
		return "";
	}
}
