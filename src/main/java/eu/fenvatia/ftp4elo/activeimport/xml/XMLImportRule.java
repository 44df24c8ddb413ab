/*
 * Parses one rule element into lists and collections that are built once in the constructor. The
 * attribute settings are read from the kept element on each call, so they are not copied. Callers
 * get the mutable lists themselves, not copies.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.elo.easyapi.ELOStructureElement;
import eu.fenvatia.ftp4elo.activeimport.csv.CSVImportSettings;
import eu.fenvatia.serialization.xml.XMLSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One rule of an import rules file: how a matching meta document becomes a repository object.
 * The settings are attributes of {@code <rule>}, the lists are its child elements (see the
 * README, "Import rules"). Text settings that are left out are "".
 */
public class XMLImportRule {

	private final Element element;
	private final List<XMLMetaMapping> metaMappings = new ArrayList<XMLMetaMapping>();
	private final List<XMLMetaMapping> mapDataMappings = new ArrayList<XMLMetaMapping>();
	private final XMLVariableCollection variables = new XMLVariableCollection();
	private final List<XMLUserScript> userScripts = new ArrayList<XMLUserScript>();
	private final List<XMLStructure> structures = new ArrayList<XMLStructure>();
	private final List<XMLWorkflowAction> workflowActions = new ArrayList<XMLWorkflowAction>();
	private final List<CSVImportSettings> csvImportSettings = new ArrayList<CSVImportSettings>();
	private final List<ELOStructureElement> structureTree = new ArrayList<ELOStructureElement>();
	private final BusinessObjectCollection<BusinessObject> businessObjects = new BusinessObjectCollection<BusinessObject>();
	private final BusinessObjectCollection<BusinessObjectMapping> businessObjectMappings = new BusinessObjectCollection<BusinessObjectMapping>();
	private XMLDataServiceSettings dataServiceSettings = null;

	public XMLImportRule(Element element)
	{
		this.element = element;
		// Only direct children are visited; nested elements are read by the classes built for each
		// child.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Text, comments and other non-element nodes between the children are skipped.
			if (!(n instanceof Element))
				continue;
			Element child = (Element)n;
			switch (child.getTagName())
			{
			case "mapping":
				metaMappings.add(new XMLMetaMapping(child));
				break;
			case "mapData":
				mapDataMappings.add(new XMLMetaMapping(child));
				break;
			case "variables":
				// Each variables element is parsed into the same collection, so a rule with
				// several of them fills one collection.
				XMLImportRuleDefinition.parseVariables(child, variables);
				break;
			case "script":
				userScripts.add(new XMLUserScript(child));
				break;
			case "structure":
				// Each structure element becomes its own XMLStructure, made of that element's
				// "element" children in document order.
				XMLStructure structure = new XMLStructure();
				for (Element e : XMLSerializer.children(child, "element"))
					structure.add(new XMLStructureElement(e));
				structures.add(structure);
				break;
			case "workflow":
				workflowActions.add(new XMLWorkflowAction(child));
				break;
			case "dataService":
				// If a rule has more than one dataService element, the last one replaces the
				// earlier ones.
				dataServiceSettings = new XMLDataServiceSettings(child);
				break;
			case "database":
				csvImportSettings.add(new CSVImportSettings(child));
				break;
			case "structureTree":
				for (Element e : XMLSerializer.children(child, "folder"))
					structureTree.add(new ELOStructureElement(e));
				break;
			case "businessObject":
				BusinessObject bo = new BusinessObject(child);
				// A later business object with the same id replaces the earlier one. The
				// LinkedHashMap keeps the first one's position in the order.
				businessObjects.put(bo.getId(), bo);
				break;
			case "businessObjectMapping":
				BusinessObjectMapping bom = new BusinessObjectMapping(child);
				businessObjectMappings.put(bom.getId(), bom);
				break;
			// Unknown tags are ignored, so a misspelt child adds nothing and raises no error.
			default:
				break;
			}
		}
	}

	/** @return the attribute's value, "" when absent */
	String get(String name)
	{
		// DOM getAttribute returns "" when the attribute is absent, so these getters never return
		// null.
		return element.getAttribute(name);
	}

	private boolean flag(String name)
	{
		// Boolean.parseBoolean is true only for "true" in any case, so "1" or "yes" reads as false
		// here, unlike the "1"/"true" test in the FTP settings.
		return Boolean.parseBoolean(get(name).trim());
	}

	public String getCondition() { return get("condition"); }
	public String getMaskMatch() { return get("matchMask"); }
	public String getFileNameMatch() { return get("matchFileName"); }

	public String getDocType() { return get("docType"); }
	public String getShortName() { return get("shortName"); }
	public String getMemo() { return get("memo"); }
	public String getXDate() { return get("xDate"); }
	public String getIDate() { return get("iDate"); }
	public String getExpiryDate() { return get("expiryDate"); }
	public String getObjectType() { return get("objectType"); }
	public String getPrimaryKey() { return get("primaryKey"); }
	public String getPrimaryKeyBehaviour() { return get("primaryKeyBehaviour"); }
	public boolean getCalcMetaMD5() { return flag("calcMetaMD5"); }
	public String getMetaMD5FieldName() { return get("metaMD5FieldName"); }
	public String getDocFileName() { return get("docFileName"); }
	public String getSigFileName() { return get("sigFileName"); }
	public String getAttFileName() { return get("attFileName"); }
	public String getPreviewFileName() { return get("previewFileName"); }
	/**
	 * Returned as raw text, not parsed into a flag like the attributes around it.
	 */
	public String getPreviewFileRequired() { return get("previewFileRequired"); }
	public boolean isPreviewAsDocVersion() { return flag("previewAsDocVersion"); }
	public boolean isFolder() { return flag("folder"); }
	public String getChildDocType() { return get("childDocType"); }
	public boolean isTransportACL() { return flag("transportACL"); }
	public boolean isMoveLinkedObjects() { return flag("moveLinkedObjects"); }
	public boolean isCreateLinks() { return flag("createLinks"); }
	public boolean isWriteTerminationFile() { return flag("writeTerminationFile"); }
	public String getVersionNumber() { return get("versionNumber"); }
	public String getVersionComment() { return get("versionComment"); }
	public String getErrFileName() { return get("errFileName"); }
	/**
	 * An empty or absent errFileName counts as none.
	 */
	public boolean hasErrFileName() { return !getErrFileName().isEmpty(); }
	public boolean isAutoMapMetaFields() { return flag("autoMapMetaFields"); }
	public boolean isAutoMapMapFields() { return flag("autoMapMapFields"); }
	public String getStructuresMode() { return get("structuresMode"); }
	public String getEloAutoIndex() { return get("eloAutoIndex"); }

	/**
	 * These return the rule's own lists, so any change a caller makes shows in every later use of
	 * this rule.
	 */
	public List<XMLMetaMapping> metamappings() { return metaMappings; }
	public List<XMLMetaMapping> getMapDataMappings() { return mapDataMappings; }
	public XMLVariableCollection variables() { return variables; }
	public List<XMLUserScript> userscripts() { return userScripts; }
	public List<XMLStructure> structures() { return structures; }
	public List<XMLWorkflowAction> workflowActions() { return workflowActions; }
	/**
	 * Null when the rule has no dataService child.
	 */
	public XMLDataServiceSettings getDataServiceSettings() { return dataServiceSettings; }
	public List<CSVImportSettings> csvimportsettings() { return csvImportSettings; }
	public List<ELOStructureElement> getStructureTree() { return structureTree; }
	public BusinessObjectCollection<BusinessObject> businessObjects() { return businessObjects; }
	public BusinessObjectCollection<BusinessObjectMapping> businessObjectMappings() { return businessObjectMappings; }

	/** @return the business object mapping of the imported objects (attribute businessObjectMapping), or null */
	public UUID getBusinessObjectMappingID()
	{
		String id = get("businessObjectMapping").trim();
		// A non-empty value that is not a UUID makes UUID.fromString throw
		// IllegalArgumentException; an empty or whitespace-only value gives null.
		return id.isEmpty() ? null : UUID.fromString(id);
	}
}
