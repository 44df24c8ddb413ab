package eu.fenvatia.ftp4elo.environment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import eu.fenvatia.ftp4elo.ELOFtpIXConfig;

/**
 * The runtime environment of this installation, read from environment.xml in the conf dir:
 *
 * <pre>
 * &lt;environment stage="Development" production="false"&gt;
 *     &lt;variable name="IX_PASSWORD" value="secret"/&gt;
 * &lt;/environment&gt;
 * </pre>
 *
 * A reference %NAME% in a variable's value, or in a repository's URL, user name or password, is
 * replaced by the variable NAME (a variable defined above it in the file, else the process
 * environment; names compare without regard to case). Unknown references stay as they are.
 */
public class SysEnvironment
{
	/** File name of the environment file inside the conf dir. */
	public static final String FILE_NAME = "environment.xml";

	private static final Pattern REFERENCE = Pattern.compile("%([^%\\s]+)%");

	private String stageName = null;
	private boolean production = false;
	/** Variables of the file in file order, references resolved. */
	private LinkedHashMap<String, String> variables = new LinkedHashMap<String, String>();

	/**
	 * Empty environment: no stage, not production, no variables.
	 */
	public SysEnvironment()
	{
	}

	/**
	 * Reads environment.xml from the given conf dir.
	 *
	 * @throws Exception when the file is missing or cannot be parsed
	 */
	public static SysEnvironment fromConfDir(File confDir) throws Exception
	{
		File file = new File(confDir, FILE_NAME);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		Element root = doc.getDocumentElement();

		SysEnvironment env = new SysEnvironment();
		if (root.hasAttribute("stage"))
			env.stageName = root.getAttribute("stage");
		env.production = Boolean.parseBoolean(root.getAttribute("production").trim());

		NodeList list = root.getElementsByTagName("variable");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element var = (Element) list.item(i);
			String name = var.getAttribute("name").trim();
			if (name.length() > 0)
				env.variables.put(name, env.expand(var.getAttribute("value")));
		}
		return env;
	}

	/**
	 * Major version of the running Java, e.g. 17.
	 */
	public int getJavaVersion()
	{
		return Runtime.version().feature();
	}

	/**
	 * Puts the variables into this process's environment (System.getenv()), so that child
	 * processes inherit them. Works on Java 8 and older only.
	 */
	@SuppressWarnings("unchecked")
	public void applyToEnvironment() throws Exception
	{
		Map<String, String> env = System.getenv();
		Field field = env.getClass().getDeclaredField("m");
		field.setAccessible(true);
		((Map<String, String>) field.get(env)).putAll(variables);
	}

	public String getCurrentStageName()
	{
		return stageName;
	}

	public boolean isProductionEnvironment()
	{
		return production;
	}

	/**
	 * Returns a copy of the repository config with the variable references in its URL, user name
	 * and password replaced. The given config stays unchanged.
	 */
	public ELOFtpIXConfig expandEnvironment(ELOFtpIXConfig config)
	{
		ELOFtpIXConfig ret = new ELOFtpIXConfig(config);
		ret.setRepositoryUrl(expand(config.getRepositoryUrl()));
		ret.setUserName(expand(config.getUserName()));
		ret.setPassword(expand(config.getPassword()));
		return ret;
	}

	/**
	 * Returns the variables for a child process.
	 *
	 * @param includeSystemEnvironment true: the process environment with the variables added
	 *            (they win over the process environment); false: the variables only
	 */
	public EnvironmentVariables getCompiledVariables(boolean includeSystemEnvironment)
	{
		LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
		if (includeSystemEnvironment)
			ret.putAll(System.getenv());
		ret.putAll(variables);
		return new EnvironmentVariables(ret);
	}

	/**
	 * Replaces every %NAME% in value by the variable NAME, then by the process environment's NAME.
	 */
	private String expand(String value)
	{
		if (value == null || value.indexOf('%') < 0)
			return value;

		TreeMap<String, String> lookup = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		lookup.putAll(System.getenv());
		lookup.putAll(variables);
		return expand(value, lookup);
	}

	/**
	 * Replaces every %NAME% in value by lookup's NAME; unknown names stay as they are.
	 */
	public static String expand(String value, Map<String, String> lookup)
	{
		Matcher m = REFERENCE.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String replacement = lookup.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
