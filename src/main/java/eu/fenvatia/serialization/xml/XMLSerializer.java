package eu.fenvatia.serialization.xml;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads beans from XML by reflection. A property set by setXxx(value) is read from the attribute xxx, else from
 * the text of the child element xxx (String, boolean, int, double; String[] separated by "," or ";"). A getter
 * marked {@link XMLArray} returns a collection that gets one item per {@link XMLArrayItem} element; an item's
 * attribute type names its class (simple name, in the package of the collection's item type).
 */
public class XMLSerializer {

	public static <T> T fromFile(File file, Class<T> type) throws Exception
	{
		return type.cast(read(newDocumentBuilder().parse(file).getDocumentElement(), type));
	}

	/** A parser for the project's own XML files; a DOCTYPE is refused. */
	public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder();
	}

	@SuppressWarnings("unchecked")
	private static Object read(Element element, Class<?> type) throws Exception
	{
		if (element.hasAttribute("type"))
			type = Class.forName(type.getPackageName() + "." + element.getAttribute("type"));
		Object obj = type.getDeclaredConstructor().newInstance();
		for (Method m : type.getMethods())
		{
			XMLArray array = m.getAnnotation(XMLArray.class);
			XMLArrayItem item = m.getAnnotation(XMLArrayItem.class);
			if (array != null && item != null)
			{
				Collection<Object> coll = (Collection<Object>)m.invoke(obj);
				Type t = m.getGenericReturnType() instanceof ParameterizedType ? m.getGenericReturnType() : m.getReturnType().getGenericSuperclass();
				Class<?> itemType = (Class<?>)((ParameterizedType)t).getActualTypeArguments()[0];
				for (Element c : children(element, array.value()))
					for (Element i : children(c, item.value()))
						coll.add(read(i, itemType));
			}
			else if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterCount() == 1)
			{
				String name = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
				String text = element.hasAttribute(name) ? element.getAttribute(name) : null;
				for (Element c : children(element, name))
					text = c.getTextContent();
				Object value = text != null ? convert(text, m.getParameterTypes()[0]) : null;
				if (value != null)
					m.invoke(obj, value);
			}
		}
		return obj;
	}

	private static Object convert(String text, Class<?> type)
	{
		if (type == String.class)
			return text;
		if (type == boolean.class || type == Boolean.class)
			return Boolean.parseBoolean(text.trim());
		if (type == int.class || type == Integer.class)
			return Integer.parseInt(text.trim());
		if (type == double.class || type == Double.class)
			return Double.parseDouble(text.trim());
		if (type == String[].class)
			return text.isBlank() ? new String[0] : text.trim().split("\\s*[,;]\\s*");
		return null;
	}

	/** The child elements of parent (none when parent is null) named name, in document order. */
	public static List<Element> children(Element parent, String name)
	{
		List<Element> ret = new ArrayList<Element>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name))
				ret.add((Element)n);
		return ret;
	}
}
