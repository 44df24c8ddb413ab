package eu.fenvatia.ftp4elo.activeimport.csv;

import eu.fenvatia.ftp4elo.sql.DataSourceConfig;
import eu.fenvatia.parsers.ExpressionDictionary;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What CSVImportAction gathers for one record: the dictionary, the data source, the default
 * mapping and each column's name, SQL type and value (keyed by the lower-case column name).
 */
public class CSVImportContext {

	public ExpressionDictionary Dic;
	public DataSourceConfig dsConfig;
	public FieldMapping DefaultMapping;
	public HashMap<String, String> FieldTypes = new HashMap<String, String>();
	public HashMap<String, String> FieldValues = new HashMap<String, String>();
	public ArrayList<String> FieldNames = new ArrayList<String>();
}
