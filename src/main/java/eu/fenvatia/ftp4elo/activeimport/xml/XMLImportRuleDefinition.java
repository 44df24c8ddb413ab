package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

import static eu.fenvatia.serialization.xml.XMLSerializer.children;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Element;

/**
 * An import rules file: {@code <importrules>} with one {@code <rule>} per kind of meta document.
 * The first rule whose match criteria hold is applied to a meta document.
 */
public class XMLImportRuleDefinition {

	private static final String CHECKOUT_SORD_PREFIX = "{$checkoutsord.";

	private File file;
	private long lastModified;
	private boolean checkoutSordFields;
	private final List<XMLImportRule> rules = new ArrayList<XMLImportRule>();

	public static XMLImportRuleDefinition fromXmlFile(File file) throws Exception
	{
		XMLImportRuleDefinition ret = new XMLImportRuleDefinition();
		ret.file = file;
		ret.lastModified = file.lastModified();
		ret.checkoutSordFields = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).toLowerCase().contains(CHECKOUT_SORD_PREFIX);
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		for (Element e : children(root, "rule"))
			ret.rules.add(new XMLImportRule(e));
		return ret;
	}

	/**
	 * Adds the {@code <variable>} children of a {@code <variables>} element to the collection.
	 */
	public static void parseVariables(Element variablesElement, XMLVariableCollection variables)
	{
		for (Element e : children(variablesElement, "variable"))
			variables.add(new XMLVariable(e));
	}

	public File getFile()
	{
		return file;
	}

	/** @return the file's modification time when it was read */
	public long getLastModified()
	{
		return lastModified;
	}

	/** @return true when a rule reads the checked-out object ({$CheckOutSord.*}) */
	public boolean hasCheckoutSordFields()
	{
		return checkoutSordFields;
	}

	/**
	 * @return the first rule whose mask, meta file name pattern and condition (each when set)
	 *         match the meta document, or null
	 */
	public XMLImportRule matchrule(XMLMetaDocument metadoc, ExpressionDictionary dic) throws Exception
	{
		for (XMLImportRule rule : rules)
		{
			if (!rule.getMaskMatch().isEmpty() && !rule.getMaskMatch().equalsIgnoreCase(metadoc.getMaskId()))
				continue;
			if (!rule.getFileNameMatch().isEmpty() && (metadoc.getFile() == null
					|| !FilenameUtils.wildcardMatch(metadoc.getFile().getName(), rule.getFileNameMatch(), org.apache.commons.io.IOCase.INSENSITIVE)))
				continue;
			if (!rule.getCondition().isEmpty() && !ExpressionUtils.convertToBool(ExpressionParser.Eval(rule.getCondition(), dic)))
				continue;
			return rule;
		}
		return null;
	}
}
