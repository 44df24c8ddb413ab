package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.environment.SysEnvironment;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One configured action of an import job: the action class, its parameters (names lower-case),
 * file filters, sub-actions and the XML element it was read from.
 */
public class ImportAction implements Cloneable {

	private String className;
	private boolean enabled = true;
	private Map<String, String> parameters = new LinkedHashMap<String, String>();
	private List<ImportFilter> filters = new ArrayList<ImportFilter>();
	private List<ImportAction> subActions = new ArrayList<ImportAction>();
	private Element actionElement;

	public ImportAction() {
	}

	/**
	 * Reads an action element: attributes "class" and "enabled", children &lt;param name="..."&gt;value&lt;/param&gt;,
	 * &lt;filter fileName="..." flags="..."/&gt; and nested &lt;action&gt; elements (sub-actions). Other
	 * children stay reachable through getActionElement().
	 * 
	 * @param element the action element
	 * @return the action
	 */
	public static ImportAction fromElement(Element element) {
		ImportAction ret = new ImportAction();
		ret.actionElement = element;
		ret.className = element.getAttribute("class").trim();
		if (element.hasAttribute("enabled")) {
			ret.enabled = Boolean.parseBoolean(element.getAttribute("enabled").trim());
		}

		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element) node;
			String name = child.getTagName();
			if (name.equals("param")) {
				ret.parameters.put(child.getAttribute("name").toLowerCase(), child.getTextContent());
			} else if (name.equals("filter")) {
				ImportFilter filter = new ImportFilter();
				filter.setFileName(child.getAttribute("fileName"));
				filter.setFlags(child.getAttribute("flags"));
				ret.filters.add(filter);
			} else if (name.equals("action")) {
				ret.subActions.add(fromElement(child));
			}
		}
		return ret;
	}

	/**
	 * Reads command-line arguments "/name value" or "-name value" into a map with lower-case names.
	 * A name without a following value gets "".
	 * 
	 * @param args the arguments
	 * @return the named values in their order
	 */
	public static Map<String, String> parseArgs(String[] args) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.length() > 1 && (arg.charAt(0) == '/' || arg.charAt(0) == '-')) {
				String value = "";
				if (i + 1 < args.length) {
					value = args[++i];
				}
				ret.put(arg.substring(1).toLowerCase(), value);
			}
		}
		return ret;
	}

	/**
	 * Builds an action for a command-line run: every "/name value" (or "-name value") pair becomes a
	 * parameter.
	 * 
	 * @param args the arguments
	 * @return the action
	 */
	public static ImportAction fromArgs(String[] args) {
		ImportAction ret = new ImportAction();
		ret.parameters.putAll(parseArgs(args));
		return ret;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the fully qualified name of the Action class
	 */
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * @return a new instance of the action class
	 */
	public Action getInstance() throws Exception {
		return (Action) Class.forName(className).getConstructor().newInstance();
	}

	/**
	 * @return a copy with its own parameter map, filter list and sub-action list
	 */
	@Override
	public ImportAction clone() {
		try {
			ImportAction ret = (ImportAction) super.clone();
			ret.parameters = new LinkedHashMap<String, String>(this.parameters);
			ret.filters = new ArrayList<ImportFilter>(this.filters);
			ret.subActions = new ArrayList<ImportAction>(this.subActions);
			return ret;
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @return the parameters (lower-case names), changeable
	 */
	public Map<String, String> parameters() {
		return parameters;
	}

	/**
	 * Returns the parameters with their values resolved: each %NAME% becomes the environment
	 * variable NAME (the installation's environment, else the process environment; names compare
	 * without regard to case, unknown ones stay), then an expression is evaluated.
	 * 
	 * @return a new map (lower-case names)
	 * @throws IllegalArgumentException when an expression cannot be evaluated
	 */
	public Map<String, String> compiledParameters() {
		TreeMap<String, String> variables = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (ELOFtpGlobals.Environment != null) {
			variables.putAll(ELOFtpGlobals.Environment.getCompiledVariables(true).toStringMap());
		} else {
			variables.putAll(System.getenv());
		}

		Map<String, String> ret = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			String value = entry.getValue();
			if (value != null) {
				value = SysEnvironment.expand(value, variables);

				if (ExpressionParser.isExpression(value)) {
					try {
						value = ExpressionParser.EvalAsString(value, new ExpressionDictionary());
					} catch (Exception ex) {
						throw new IllegalArgumentException("Cannot evaluate parameter " + entry.getKey() + ": " + ex.getMessage(), ex);
					}
				}
			}
			ret.put(entry.getKey(), value);
		}
		return ret;
	}

	public boolean hasParameter(String name) {
		return parameters.containsKey(name.toLowerCase());
	}

	/**
	 * @param name the parameter name
	 * @return the value, or null
	 */
	public String getString(String name) {
		return parameters.get(name.toLowerCase());
	}

	/**
	 * @param name the parameter name
	 * @param def the value when the parameter is absent
	 * @return the value, or def
	 */
	public String getString(String name, String def) {
		String ret = parameters.get(name.toLowerCase());
		return ret != null ? ret : def;
	}

	public List<ImportFilter> filters() {
		return filters;
	}

	public List<ImportAction> getSubActions() {
		return subActions;
	}

	/**
	 * @return the XML element the action was read from, or null
	 */
	public Element getActionElement() {
		return actionElement;
	}
}
