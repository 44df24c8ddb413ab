/*
 * Parses an XML rule definition into a rule set. The root's base child supplies the scalar
 * settings, the search parameters and the library lists, and each rule child becomes one rule in
 * document order. Element names match ignoring case, non-element nodes and unknown names are
 * skipped, and element text is trimmed. The string overload parses with external DTD and schema
 * access disabled, then hands the DOM to the Document overload.
 */
package eu.fenvatia.elo.easyapi.automationservice;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class AutomationServiceRuleSet
{
	/**
	 * fromXml never sets this field, so it stays null until setSourceName is called.
	 */
	private String sourceName;
	private String name;
	private String onStart;
	private String onEnd;
	private String interval;
	private String searchName;
	private String searchMask;
	private String searchValue;
	private String searchMax;
	private String statusMessage;

	/**
	 * The parser never reads or writes this field, the status message or the result, so they hold
	 * only what callers store through the setters.
	 */
	private boolean moreResults;
	private Object result;

	/**
	 * readListElement fills these lists, and the getters return the same list objects, so callers
	 * who add to a returned list change this rule set.
	 */
	private final List<String> optionalJsLibs = new ArrayList<>();
	private final List<String> javaLibraries = new ArrayList<>();

	private final AutomationServiceRuleList rules = new AutomationServiceRuleList();

	/**
	 * Parse errors from the builder propagate to the caller.
	 */
	public static AutomationServiceRuleSet fromXml(String xmlText) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// no external DTDs or schemas
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		DocumentBuilder db = dbf.newDocumentBuilder();

		StringReader reader = new StringReader(xmlText);
		InputSource inputSource = new InputSource(reader);
		Document xml = db.parse(inputSource);

		return fromXml(xml);
	}

	public static AutomationServiceRuleSet fromXml(Document xml) {
		AutomationServiceRuleSet ret = new AutomationServiceRuleSet();

		Element root = xml.getDocumentElement();
		// ruleIndex counts only rule elements, so the first rule gets index 0 even when base comes
		// before it. When there are several base elements, each is applied: later scalar values
		// overwrite earlier ones, and list entries accumulate.
		for (int i = 0, ruleIndex = 0; i < root.getChildNodes().getLength(); i++) {
			Node n = root.getChildNodes().item(i);
			if (!(n instanceof Element))
				continue;

			String nodeName = n.getNodeName();
			if ("base".equalsIgnoreCase(nodeName)) {
				readBasicElement((Element) n, ret);
			} else if ("rule".equalsIgnoreCase(nodeName)) {
				ret.rules.add(readRuleElement((Element) n, ruleIndex++));
			}
		}

		return ret;
	}

	/**
	 * A missing element or missing text gives an empty string, never null, so a present but empty
	 * element sets its field to "".
	 */
	private static String text(Element e) {
		return e == null || e.getTextContent() == null ? "" : e.getTextContent().trim();
	}

	private static void readBasicElement(Element root, AutomationServiceRuleSet ruleSet) {
		for (int i = 0; i < root.getChildNodes().getLength(); i++) {
			Node n = root.getChildNodes().item(i);
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			String nodeName = e.getNodeName();
			String nodeValue = text(e);

			if ("name".equalsIgnoreCase(nodeName))
				ruleSet.setName(nodeValue);
			else if ("onstart".equalsIgnoreCase(nodeName))
				ruleSet.setOnStart(nodeValue);
			else if ("onend".equalsIgnoreCase(nodeName))
				ruleSet.setOnEnd(nodeValue);
			else if ("interval".equalsIgnoreCase(nodeName))
				ruleSet.setInterval(nodeValue);
			else if ("search".equalsIgnoreCase(nodeName))
				readSearchElement(e, ruleSet);
			else if ("optionaljslibs".equalsIgnoreCase(nodeName))
				readListElement(e, ruleSet.optionalJsLibs);
			else if ("java".equalsIgnoreCase(nodeName) || "javalibs".equalsIgnoreCase(nodeName)
					|| "jarlibs".equalsIgnoreCase(nodeName))
				readListElement(e, ruleSet.javaLibraries);
		}
	}

	/**
	 * Fields with no matching child keep the values AutomationServiceRule starts with, and a
	 * repeated child overwrites the earlier value.
	 */
	private static AutomationServiceRule readRuleElement(Element root, int ruleIndex) {
		AutomationServiceRule ret = new AutomationServiceRule();
		ret.setIndex(ruleIndex);
		for (int i = 0; i < root.getChildNodes().getLength(); i++) {
			Node n = root.getChildNodes().item(i);
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			String nodeName = e.getNodeName();
			String nodeValue = text(e);

			if ("name".equalsIgnoreCase(nodeName))
				ret.setName(nodeValue);
			else if ("script".equalsIgnoreCase(nodeName))
				ret.setScript(nodeValue);
			else if ("condition".equalsIgnoreCase(nodeName))
				ret.setCondition(nodeValue);
		}
		return ret;
	}

	private static void readSearchElement(Element root, AutomationServiceRuleSet ruleSet) {
		for (int i = 0; i < root.getChildNodes().getLength(); i++) {
			Node n = root.getChildNodes().item(i);
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			String nodeName = e.getNodeName();
			String nodeValue = text(e);
			if ("name".equalsIgnoreCase(nodeName))
				ruleSet.setSearchName(nodeValue);
			else if ("value".equalsIgnoreCase(nodeName))
				ruleSet.setSearchValue(nodeValue);
			else if ("max".equalsIgnoreCase(nodeName))
				ruleSet.setSearchMax(nodeValue);
			else if ("mask".equalsIgnoreCase(nodeName))
				ruleSet.setSearchMask(nodeValue);
		}
	}

	/**
	 * Supports:
	 * <optionaljslibs>a,b,c</optionaljslibs>
	 * <optionaljslibs>
	 * <item>a</item>
	 * <item>b</item>
	 * </optionaljslibs>
	 * also tolerates semicolon/newline/tab separated values
	 */
	private static void readListElement(Element root, List<String> out) {
		String inline = text(root);
		// A single child node means plain text such as <java>a.jar;b.jar</java>, which is split
		// directly. The item form has several children (whitespace text plus item elements), so it
		// goes to the loop, which drops any text outside the items.
		if (inline.length() > 0 && root.getChildNodes().getLength() == 1) {
			splitAndAdd(inline, out);
			return;
		}

		for (int i = 0; i < root.getChildNodes().getLength(); i++) {
			Node n = root.getChildNodes().item(i);
			if (!(n instanceof Element))
				continue;
			// The text of each item is split as well, so <item>a,b</item> adds two entries.
			String v = text((Element) n);
			splitAndAdd(v, out);
		}
	}

	private static void splitAndAdd(String value, List<String> out) {
		if (value == null || value.trim().length() == 0)
			return;
		// Each single comma, semicolon, CR, LF or tab separates entries. For example, "a; b,,c"
		// splits into "a", " b", "", "c", which trimming turns into a, b, c, with the empty piece
		// dropped. Spaces do not separate, so "a b" stays one entry, and duplicates are kept.
		String[] parts = value.split("[,;\\r\\n\\t]");
		for (String p : parts) {
			String item = p.trim();
			if (item.length() > 0) {
				out.add(item);
			}
		}
	}

	// ———————————————————— Getters/Setters
	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOnStart() {
		return onStart;
	}

	public void setOnStart(String onStart) {
		this.onStart = onStart;
	}

	public String getOnEnd() {
		return onEnd;
	}

	public void setOnEnd(String onEnd) {
		this.onEnd = onEnd;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public String getSearchMask() {
		return searchMask;
	}

	public void setSearchMask(String searchMask) {
		this.searchMask = searchMask;
	}

	public String getSearchValue() {
		return searchValue;
	}

	public void setSearchValue(String searchValue) {
		this.searchValue = searchValue;
	}

	public String getSearchMax() {
		return searchMax;
	}

	public void setSearchMax(String searchMax) {
		this.searchMax = searchMax;
	}

	public AutomationServiceRuleList getRules() {
		return rules;
	}

	public List<String> getOptionalJsLibs() {
		return optionalJsLibs;
	}

	public List<String> getJavaLibraries() {
		return javaLibraries;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public boolean isMoreResults() {
		return moreResults;
	}

	public void setMoreResults(boolean moreResults) {
		this.moreResults = moreResults;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
