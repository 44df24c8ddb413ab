/*
 * Describes one document type for recognition and derives the table layout of its results.
 * getFieldNames walks the trigger field and then each configured field, collecting named regex
 * groups, one property name per address getter, and names inside containers recursively.
 * getTablePrototype wraps those names in a DataTable named after the type, with "DocType.Name"
 * first and "$FileName" last. Keys, required fields, triggers, system and tables are plain
 * properties here.
 */
package eu.fenvatia.ftp4elo.activeimport.cold;

import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;

import eu.fenvatia.serialization.xml.XMLArray;
import eu.fenvatia.serialization.xml.XMLArrayItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class DocType {
	protected RecognitionItemCollection fields = new RecognitionItemCollection(null);
	protected String name = "";
	protected String[] primaryKey = new String[]{};
	protected String[] requiredFields = new String[]{};
	protected RecognitionItem triggerField = null;
	protected HashMap<String, String> triggers = new HashMap<>();
	protected String system = "";
	private String[] tables = new String[]{};

	@XMLArray("fields")
	@XMLArrayItem("field")
	public RecognitionItemCollection getFields() {
		return fields;
	}

	public void setFields(RecognitionItemCollection fields) {
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RecognitionItem getTriggerField() {
		return triggerField;
	}

	public void setTriggerField(RecognitionItem triggerField) {
		this.triggerField = triggerField;
	}

	/**
	 * The three type checks are separate ifs, so an item matching several types contributes
	 * through each; a null item matches none and adds nothing.
	 */
	private void getFieldNames(RecognitionItem ritem, ArrayList<String> listFieldNames) {
		if (ritem instanceof RegexItem) {
			RegexItem rexItem = (RegexItem) ritem;

			// Matches the "?<Name>" part of a named group, so "(?<Amount>\d+)" yields Amount,
			// while a lookbehind such as "(?<=x)" does not match because = is not a word
			// character; each name is kept once.
			NamedPattern rex = NamedPattern.compile("\\?\\<(?<FieldName>\\w+)\\>");
			NamedMatcher matcher = rex.matcher(rexItem.getRegex());
			while (matcher.find()) {
				String fieldName = matcher.group("FieldName");
				if (!listFieldNames.contains(fieldName))
					listFieldNames.add(fieldName);
			}
		}

		if (ritem instanceof AddressInformationItem) {
			AddressInformationItem addrItem = (AddressInformationItem) ritem;
			String prefix = addrItem.getName() + ".";

			// getDeclaredMethods returns methods in no particular order, so the order of these
			// names and of the resulting columns is not fixed; unlike regex names, they are added
			// without a duplicate check.
			for (Method minfo : AddressInformation.class.getDeclaredMethods()) {
				String mtdName = minfo.getName();
				if (!mtdName.startsWith("get") || minfo.getParameterCount() != 0)
					continue;

				mtdName = mtdName.substring(3);
				String propName = prefix + mtdName;

				listFieldNames.add(propName);
			}
		}

		if (ritem instanceof RecognitionContainer) {
			RecognitionContainer container = (RecognitionContainer) ritem;

			for (RecognitionItem subItem : container.getItems()) {
				this.getFieldNames(subItem, listFieldNames);
			}
		}
	}

	public String[] getFieldNames() {
		ArrayList<String> listFieldNames = new ArrayList<>();

		// triggerField defaults to null, which the helper ignores; the trigger's names come before
		// those of the other fields.
		getFieldNames(this.triggerField, listFieldNames);

		for (RecognitionItem ritem : this.fields) {
			getFieldNames(ritem, listFieldNames);
		}

		return listFieldNames.toArray(new String[0]);
	}

	public DataTable getTablePrototype() {
		DataTable ret = new DataTable();

		String[] fieldNames = this.getFieldNames();

		// For a trigger regex "(?<InvoiceNo>\d+)" and an address item named Addr, the columns are
		// DocType.Name, InvoiceNo, the Addr.* names, then $FileName, all typed String.
		ret.getColumns().add("DocType.Name", String.class);
		for (String fieldName : fieldNames) {
			ret.getColumns().add(fieldName, String.class);
		}
		ret.getColumns().add("$FileName", String.class);

		ret.setTableName(this.name);

		return ret;
	}

	public HashMap<String, String> getTriggers() {
		return triggers;
	}

	public void setTriggers(HashMap<String, String> triggers) {
		this.triggers = triggers;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public String[] getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String[] primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String[] getRequiredFields() {
		return requiredFields;
	}

	public void setRequiredFields(String[] requiredFields) {
		this.requiredFields = requiredFields;
	}

	public String[] getTables() {
		return tables;
	}

	public void setTables(String[] tables) {
		this.tables = tables;
	}
}
