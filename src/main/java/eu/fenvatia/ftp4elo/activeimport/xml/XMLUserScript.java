package eu.fenvatia.ftp4elo.activeimport.xml;

import org.w3c.dom.Element;

/**
 * JavaScript of an import rule: {@code <script name="net" type="Expression">function net(g, r)
 * { return g / (1 + r); }</script>}. Type "Expression" makes its functions callable from
 * expressions; other scripts define the event functions.
 */
public class XMLUserScript {

	private final String name;
	private final String scriptType;
	private final String scriptCode;

	public XMLUserScript(Element element)
	{
		name = element.getAttribute("name");
		scriptType = element.getAttribute("type");
		scriptCode = element.getTextContent();
	}

	public String getName()
	{
		return name;
	}

	public String getScriptType()
	{
		return scriptType;
	}

	public String getScriptCode()
	{
		return scriptCode;
	}
}
