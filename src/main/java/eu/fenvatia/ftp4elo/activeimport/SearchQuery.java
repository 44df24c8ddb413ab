package eu.fenvatia.ftp4elo.activeimport;

import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindWorkflowInfo;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.WFTypeC;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eu.fenvatia.serialization.xml.XMLSerializer;

import org.w3c.dom.Element;

/**
 * A repository search of an action, read from its &lt;searchquery&gt; element:
 * &lt;searchquery name="Invoice*" mask="Basic entry" parentId="ARCPATH:¶Imports" workflowTemplateId=""
 * remoteFunction=""&gt;&lt;criterion name="STATUS"&gt;new&lt;/criterion&gt;&lt;/searchquery&gt;.
 * A criterion names an index field; repeated names give several values. With workflowTemplateId the
 * search finds the active workflows of that template (and name) instead of objects.
 */
public class SearchQuery {

	private String name;
	private String mask;
	private String parentId;
	private String workflowTemplateId;
	private String remoteFunction;
	private Map<String, Object[]> criteria = new LinkedHashMap<String, Object[]>();

	public static SearchQuery fromParameters(Element element) {
		SearchQuery sq = new SearchQuery();
		sq.name = attribute(element, "name");
		sq.mask = attribute(element, "mask");
		sq.parentId = attribute(element, "parentId");
		sq.workflowTemplateId = attribute(element, "workflowTemplateId");
		sq.remoteFunction = attribute(element, "remoteFunction");
		for (Element c : XMLSerializer.children(element, "criterion")) {
			String key = c.getAttribute("name");
			List<Object> values = new ArrayList<Object>();
			if (sq.criteria.containsKey(key)) {
				values.addAll(Arrays.asList(sq.criteria.get(key)));
			}
			values.add(c.getTextContent());
			sq.criteria.put(key, values.toArray());
		}
		return sq;
	}

	private static String attribute(Element element, String name) {
		String value = element.getAttribute(name);
		return value.length() > 0 ? value : null;
	}

	public String getName() {
		return name;
	}

	public String getWorkflowTemplateId() {
		return workflowTemplateId;
	}

	public String getRemoteFunction() {
		return remoteFunction;
	}

	/**
	 * @return the index field names with their values (mutable)
	 */
	public Map<String, Object[]> getCriteria() {
		return criteria;
	}

	/**
	 * @return the search as JSON: name, mask, parentId, workflowTemplateId, remoteFunction and criteria
	 */
	public String toJson() {
		return new Gson().toJson(this);
	}

	/**
	 * @return a FindWorkflowInfo when a workflow template is given, else a FindInfo
	 */
	public Object getFindInfo() {
		if (workflowTemplateId != null) {
			FindWorkflowInfo fwi = new FindWorkflowInfo();
			fwi.setName(name);
			fwi.setTemplateId(workflowTemplateId);
			fwi.setType(WFTypeC.ACTIVE);
			return fwi;
		}
		List<ObjKey> keys = new ArrayList<ObjKey>();
		for (Map.Entry<String, Object[]> criterion : criteria.entrySet()) {
			ObjKey key = new ObjKey();
			key.setId(-1);
			key.setName(criterion.getKey());
			String[] data = new String[criterion.getValue().length];
			for (int i = 0; i < data.length; i++) {
				data[i] = String.valueOf(criterion.getValue()[i]);
			}
			key.setData(data);
			keys.add(key);
		}
		FindByIndex fbi = new FindByIndex();
		fbi.setName(name);
		fbi.setMaskId(mask);
		fbi.setObjKeys(keys.toArray(new ObjKey[0]));
		FindInfo fi = new FindInfo();
		fi.setFindByIndex(fbi);
		if (parentId != null) {
			FindChildren fc = new FindChildren();
			fc.setParentId(parentId);
			fi.setFindChildren(fc);
		}
		return fi;
	}

	@Override
	public String toString() {
		return toJson();
	}
}
