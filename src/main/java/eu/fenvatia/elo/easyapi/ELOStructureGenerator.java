package eu.fenvatia.elo.easyapi;

import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds or creates the folders of a structure tree below the repository root. Names are
 * evaluated against the dictionary; an element whose name comes out empty is skipped with its
 * children. The handler sees each folder before and after it is saved.
 */
public class ELOStructureGenerator
{
	private final ELOIXWrapper m_wrapper;
	private final ELOIXExpressionParser m_parser;
	private final ELOStructureElementHandler m_handler;
	private final Map<String, ELOStructureElement> m_references = new LinkedHashMap<String, ELOStructureElement>();
	private String m_parentId = null;

	/**
	 * @param parser evaluates the folder names; null takes the plain expression language
	 * @param handler may be null
	 */
	public ELOStructureGenerator(ELOIXWrapper wrapper, ELOIXExpressionParser parser, ELOStructureElementHandler handler)
	{
		m_wrapper = wrapper;
		m_parser = parser;
		m_handler = handler;
	}

	public void generate(Collection<ELOStructureElement> tree, ExpressionDictionary dic) throws Exception
	{
		for (ELOStructureElement element : tree)
			generate(element, "1", dic);
	}

	private void generate(ELOStructureElement element, String parentId, ExpressionDictionary dic) throws Exception
	{
		String name = element.getName();
		if (ExpressionParser.isExpression(name))
			name = ExpressionUtils.convertToString(m_parser != null ? m_parser.eval(name, dic) : ExpressionParser.Eval(name, dic));
		if (ExpressionUtils.isEmptyString(name))
			return;
		String delimiter = m_wrapper.getDefaultDelimiter();
		String guid = m_wrapper.lookupRepositoryPath(delimiter + name, delimiter, true, true, parentId);
		if (m_handler != null)
		{
			Sord sord = m_wrapper.getIx().ix().checkoutSord(guid, SordC.mbAll, LockC.NO);
			ELOStructureElementContext ctx = new ELOStructureElementContext(element, sord);
			m_handler.beforeCheckin(ctx);
			if (ctx.isNeedsCheckin())
				m_wrapper.getIx().ix().checkinSord(sord, SordC.mbAll, LockC.NO);
			m_handler.afterCheckin(ctx);
		}
		if (element.isParent())
			m_parentId = guid;
		if (element.getChildren().isEmpty() && !element.isParent())
			m_references.put(guid, element);
		for (ELOStructureElement child : element.getChildren())
			generate(child, guid, dic);
	}

	/**
	 * @return the leaf folders by GUID, in tree order, without the parent
	 */
	public Map<String, ELOStructureElement> getReferences()
	{
		return m_references;
	}

	/**
	 * @return the GUID of the folder marked as parent, null when none is
	 */
	public String getParentId()
	{
		return m_parentId;
	}
}
