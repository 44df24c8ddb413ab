package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.elo.easyapi.ELOIXExpressionParser;

import java.util.HashMap;
import java.util.Map;

/**
 * What an XML import action keeps between runs (one per import dir and action): the loaded
 * rules files by name and one expression parser per rule.
 */
public class XMLImportEnvironment {

	public Map<XMLImportRule, ELOIXExpressionParser> ixExpressionParserMap = new HashMap<XMLImportRule, ELOIXExpressionParser>();
	public Map<String, XMLImportRuleDefinition> ruleDefinitionMap = new HashMap<String, XMLImportRuleDefinition>();
}
