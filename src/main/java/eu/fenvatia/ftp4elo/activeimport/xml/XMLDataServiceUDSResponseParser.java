package eu.fenvatia.ftp4elo.activeimport.xml;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a data service's JSON answer into the import context. The answer is an object: a plain
 * member becomes "{name}", a nested object's members "{parent.name}", and an array of objects the
 * meta table of that name (cell names in lower case). Dictionary specifiers then turn table rows
 * into "{name}" entries.
 */
public class XMLDataServiceUDSResponseParser {

	public void parseResponse(XMLImportContext ctx, Object json, XMLDataServiceSettings settings) throws Exception
	{
		if (!(json instanceof JSONObject))
			throw new Exception("Data service answer is not a JSON object");
		readObject(ctx, "", (JSONObject)json);
		for (XMLDictionarySpecifier spec : settings.getDictionarySpecifiers())
		{
			XMLMetaTable table = ctx.MetaDocument.tables().get(spec.getTableName());
			if (table == null)
				continue;
			for (XMLMetaTableRow row : table.rows())
				ctx.Dic.put("{" + row.getValue(spec.getNameField()) + "}", row.getValue(spec.getValueField()));
		}
	}

	private void readObject(XMLImportContext ctx, String prefix, JSONObject obj)
	{
		for (String key : obj.keySet())
		{
			Object val = obj.get(key);
			if (val instanceof JSONObject)
			{
				readObject(ctx, prefix + key + ".", (JSONObject)val);
			}
			else if (val instanceof JSONArray)
			{
				XMLMetaTable table = ctx.MetaDocument.tables().get(key);
				if (table == null)
				{
					table = new XMLMetaTable();
					table.setName(key);
					ctx.MetaDocument.tables().put(key, table);
				}
				JSONArray arr = (JSONArray)val;
				for (int i = 0; i < arr.length(); i++)
				{
					JSONObject rowObj = arr.optJSONObject(i);
					if (rowObj == null)
						continue;
					XMLMetaTableRow row = new XMLMetaTableRow();
					for (String cell : rowObj.keySet())
					{
						String cellName = cell.toLowerCase();
						if (!table.fieldNames().contains(cellName))
							table.fieldNames().add(cellName);
						row.setValue(cellName, rowObj.isNull(cell) ? null : rowObj.get(cell).toString());
					}
					table.rows().add(row);
				}
			}
			else
			{
				ctx.Dic.put("{" + prefix + key + "}", val == JSONObject.NULL ? null : val);
			}
		}
	}
}
