/*
 * Imports CSV data into a relational table through a JDBC wrapper that is chosen by data source
 * name. A dictionary of "{CSV:name}" keys becomes a per-record context of field names,
 * lowercase-keyed values and SQL types, built by prepareImportContext and collectFieldTypes.
 * importRecordSql and updateRecordSql then evaluate each mapping's source expression against that
 * dictionary, with the raw value exposed as "{$Value}", and render the results as literals in an
 * INSERT or UPDATE string. Both first call ensureSchemaUpdate, which can create a missing table
 * from the collected types. openConnection sets dialect-specific session options and runs an
 * optional init script, and it closes the connection if that setup throws.
 */
package eu.fenvatia.ftp4elo.activeimport.csv;

import eu.fenvatia.elo.easyapi.ELOJdbcBase;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.sql.DataSourceConfig;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CSVImportAction extends ActionBase {
	
	/**
	 * Supplies the table name, data source name and field mappings; it must be set before
	 * openConnection(ImportDir), prepareImportContext or any import or update call.
	 */
	private CSVImportSettings settings = null;
	/**
	 * Set by openConnection(String) to the matched data source before the connection is built, so
	 * it keeps that value even when the setup then fails.
	 */
	private DataSourceConfig dataSourceConfig = null;

	public void destroy() {
	}
	
	
	public CSVImportSettings getSettings() {
		return settings;
	}
	public void setSettings(CSVImportSettings settings) {
		this.settings = settings;
	}





	/**
	 * Lists the files in the import directory that match the action's "extensions" value, or
	 * "*.csv" when it is empty, and reads each one as a table. A failure in one file is logged and
	 * makes the result false, but the loop goes on with the next file, so true means no file
	 * threw.
	 */
	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		initLogger(importDir);
		
		boolean ret = true;

		String extensions = action.getString("extensions");
		if (extensions == null || extensions.length() == 0) extensions = "*.csv";
		
		File dir = new File(importDir.getPath());
		File[] files = dir.listFiles(new ExtensionFilter(extensions, true));
		
		for (File csvFile : files) {
			try {
				
				CSVFileReader reader = new CSVFileReader(csvFile);
				CSVTableModel model = reader.readAsTable();

				ArrayList<String[]> rowData = model.getRowData();
				String[] cols;
				ArrayList<String> colNames = new ArrayList<String>();
				boolean firstLineColNames = false;
				
				// Column names come from the width of row 0 as "Column0", "Column1", and so on. A
				// later row with more cells than row 0 raises an index error, which the catch
				// reports as a failed file.
				for (int rowIndex = 0; rowIndex < rowData.size(); rowIndex++) {
					cols = rowData.get(rowIndex);
					if (firstLineColNames && rowIndex == 0) {
						for (int j = 0; j < cols.length; j++) {
							colNames.add(cols[j]);
						}
					} else {
						if (rowIndex == 0) {
							for (int j = 0; j < cols.length; j++) {
								colNames.add("Column" + j);
							}
						}
						ExpressionDictionary dic;
						for (int j = 0; j < cols.length; j++) {
							dic = new ExpressionDictionary();
							dic.put("{" + colNames.get(j) + "}", cols[j]);
						}
					}
				}
				
				
				
			} catch (Exception ex) {
				if (logger.isErrorEnabled()) logger.error("Error while reading CSV file " + csvFile.getName() + ": ", ex);
				ret = false;
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Works on every field mapping. If dic holds "{CSV:<destination in lower case>}", its value
	 * goes into fieldValues under the lowercased destination. The name is then added to fieldNames
	 * and its SQL type to fieldTypes whenever a matching or default mapping exists, even when dic
	 * has no value for it, so a column can be listed with no value behind it.
	 */
	private void collectFieldTypes(FieldMapping defaultMapping, HashMap<String, String> fieldTypes, HashMap<String, String> fieldValues, ArrayList<String> fieldNames, ExpressionDictionary dic, CSVImportSettings settings) {
		
		Set<?> set = dic.keySet();
		Iterator<?> iterator = set.iterator();

		FieldMapping destMapping;
		for (FieldMapping fieldMapping : settings.fieldMappings()) {
			
			String keyName = "{CSV:" + fieldMapping.getDestination().toLowerCase() + "}";
			String fieldName = fieldMapping.getDestination();
			
			if (keyName.startsWith("{CSV:")) {
				if (fieldName == null) fieldName = keyName.substring(5, keyName.length() - 1);
				if (dic.containsKey(keyName)) {
					fieldValues.put(fieldName.toLowerCase(), (String) dic.get(keyName));
				} else {
					keyName += "";
				}

				destMapping = null;
				// The first mapping whose destination equals fieldName ignoring case wins. Because
				// fieldName comes from a mapping, this finds that mapping or an earlier one with
				// the same name in a different case.
				for(FieldMapping fm : settings.fieldMappings()) {
					if(fm.getDestination().compareToIgnoreCase(fieldName) == 0) {
						destMapping = fm;
						break;
					}
				}
				
				if (destMapping == null) destMapping = defaultMapping;
				if (destMapping != null) {
					fieldNames.add(fieldName);
					String sqlType = destMapping.getSqlType();
					String length = destMapping.getLength();
					// Type defaults: an empty type becomes varchar, a varchar with no length
					// becomes varchar(100), and other types with no length get no suffix.
					if (sqlType == null || sqlType.length() == 0) sqlType = "varchar";
					if (length == null || length.length() == 0) {
						if (sqlType.compareToIgnoreCase("varchar") == 0) {
							length = "100";
						} else {
							length = "";
						}
					}
					// Example: type "numeric" with length "10,2" gives "numeric(10,2)"; type
					// "date" with no length stays "date".
					if (length.compareToIgnoreCase("") != 0) sqlType += "(" + length + ")";
					fieldTypes.put(fieldName.toLowerCase(), sqlType);
				}
			}
		}
	}
	
	/**
	 * Opens a connection for the configured data source, inserts one record and closes the
	 * connection in finally, even when the insert throws.
	 */
	public void importRecord(ExpressionDictionary dic, ImportDir idir) throws Exception {
		ELOJdbcBase jdbcBase = null;
		try {
			jdbcBase = openConnection(idir);
			importRecord(dic, jdbcBase);
		} finally {
			if (jdbcBase != null) jdbcBase.close();
		}
	}

	public ELOJdbcBase openConnection(ImportDir idir) throws Exception {
		initLogger(idir);
		return openConnection(settings.getDataSourceName());
	}

	
	/**
	 * Matches the data source name without regard to case and throws if none matches. The variable
	 * sql keeps the last statement tried, so an error log can show which statement failed.
	 */
	public ELOJdbcBase openConnection(String dsName) throws Exception {
		if (logger == null) initLogger(null);
		
		ELOFtpConfig currentConfig = ELOFtpConfig.getCurrentConfig();
		DataSourceConfig dsConfig = null;
		for (DataSourceConfig ds : currentConfig.getDataSourceConfigs()) {
			if (ds.getName() != null && ds.getName().compareToIgnoreCase(dsName) == 0) {
				dsConfig = ds;
				break;
			}
		}
		
		if (dsConfig == null) throw new Exception("Data source " + dsName + " not found");

		ELOJdbcBase jdbcBase = null;
		dataSourceConfig = dsConfig;
		String sql = null;
		boolean errorOccured = false;
		try {
			jdbcBase = new ELOJdbcBase(dsConfig);
			
			if (logger.isInfoEnabled()) logger.info("Setting dateformat to ymd");
			// Three date-style statements for different SQL dialects are tried in turn. Each
			// fallback runs only if the one before it threw, and if all three fail only a warning
			// is logged. The year-month-day order matches the yyyyMMdd literals written for Date
			// values.
			try {
				jdbcBase.execute(sql = "SET DATEFORMAT ymd");
			} catch (Exception ex) {
				try {
					jdbcBase.execute(sql = "alter session set NLS_DATE_FORMAT='yyyymmdd'");
				} catch (Exception ex2) {
					try {
						jdbcBase.execute(sql = "SET datestyle = 'ISO, YMD'");
					} catch (Exception ex3) {
						if (logger.isWarnEnabled()) logger.warn("Error setting date style for database");
					}
				}
			}
			// The language is set the same way, with two dialect variants, and only when the data
			// source configures one.
			if (dsConfig.getLanguage() != null && dsConfig.getLanguage().length() > 0) {
				if (logger.isInfoEnabled()) logger.info("Setting language to " + dsConfig.getLanguage());
				try {
					jdbcBase.execute(sql = "SET LANGUAGE " + dsConfig.getLanguage());
				} catch (Exception ex) {
					try {
						jdbcBase.execute(sql  = "ALTER SESSION SET NLS_LANGUAGE " + dsConfig.getLanguage());
					} catch (Exception ex2) {
						if (logger.isWarnEnabled()) logger.warn("Error setting language for database");
					}
				}
			}
			
			// The init script is not wrapped in its own try, so a failure goes to the outer catch.
			// There it is logged with the script text, the connection is closed and the exception
			// is rethrown.
			if (dsConfig.getInitSqlScript() != null && dsConfig.getInitSqlScript().length() > 0) {
				if (logger.isInfoEnabled()) logger.info("Executing initialization script ...");
				jdbcBase.execute(sql = dsConfig.getInitSqlScript());
			}
		} catch (Exception ex) {
			if (logger.isErrorEnabled()) {
				logger.error("Error while post initializing the db connection: ", ex);
				logger.error("Offending SQL: " + sql);
			}
			errorOccured = true;
			throw ex;
		} finally {
			if (errorOccured) {
				// The empty catch also absorbs the case where the constructor itself threw and
				// jdbcBase is still null.
				try {jdbcBase.close();} catch (Exception e) {}
			}
		}
		
		return jdbcBase;
	}
	
	/**
	 * For each collected field in order, puts its raw value under "{$Value}" and evaluates the
	 * source of the first mapping whose destination matches, ignoring case. Evaluation errors are
	 * swallowed.
	 */
	public void importRecordXml(CSVImportContext ctx) {
		for(int i = 0; i < ctx.FieldNames.size(); i++) {
			Object val = ctx.FieldValues.get(ctx.FieldNames.get(i).toLowerCase());
			ctx.Dic.put("{$Value}", val);
			for(FieldMapping fieldMapping : settings.fieldMappings()) {
				if(fieldMapping.getDestination().compareToIgnoreCase(ctx.FieldNames.get(i)) == 0) {
					try {
						val = ExpressionParser.Eval(fieldMapping.getSource(), ctx.Dic);
					} catch (Exception ex) {
						ex.hashCode();
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Finds the data source like openConnection but leaves ctx.dsConfig null instead of throwing
	 * when none matches. The default mapping is the first mapping whose source or destination is
	 * exactly "*".
	 */
	private CSVImportContext prepareImportContext(ExpressionDictionary dic) {
		CSVImportContext ctx = new CSVImportContext();
		ctx.Dic = dic;

		ELOFtpConfig currentConfig = ELOFtpConfig.getCurrentConfig();
		for (DataSourceConfig ds : currentConfig.getDataSourceConfigs()) {
			if (ds.getName() != null && ds.getName().compareToIgnoreCase(settings.getDataSourceName()) == 0) {
				ctx.dsConfig = ds;
				break;
			}
		}
		
		FieldMapping defaultMapping = null;
		for(FieldMapping fm : settings.fieldMappings()) {
			if ((fm.getSource() != null && fm.getSource().compareTo("*") == 0) || (fm.getDestination() != null && fm.getDestination().compareTo("*") == 0) ) {
				defaultMapping = fm;
				break;
			}
		}
		
		ctx.DefaultMapping = defaultMapping;
		collectFieldTypes(defaultMapping, ctx.FieldTypes, ctx.FieldValues, ctx.FieldNames, dic, settings);		

		return ctx;
	}

	
	public void importRecord(ExpressionDictionary dic, ELOJdbcBase jdbcBase) throws Exception {
		CSVImportContext ctx = prepareImportContext(dic);
		importRecordSql(ctx, jdbcBase);
	}
	
	public void updateRecord(ExpressionDictionary dic, ELOJdbcBase jdbcBase) throws Exception {
		CSVImportContext ctx = prepareImportContext(dic);
		updateRecordSql(ctx, jdbcBase);
	}
	

	/**
	 * Each field is evaluated as in importRecordSql. A field whose destination is a primary key
	 * goes into WHERE; any other mapped field goes into SET, and fields with no mapping by that
	 * name are skipped. Example: id (key, 7) and name "O'Neil" give SET name = 'O''Neil' WHERE id
	 * = 7, with names escaped for the data source.
	 */
	public void updateRecordSql(CSVImportContext ctx, ELOJdbcBase jdbcBase) throws Exception {
		ensureSchemaUpdate(ctx, jdbcBase);
		
		String sql = null;
		sql = "UPDATE " + ctx.dsConfig.escapeTableName(settings.getTableName());

		ArrayList<String> setList = new ArrayList<String>();
		ArrayList<String> whereList = new ArrayList<String>();
		
        FieldMapping fieldMapping;

        String fieldName;
        
        for(int i = 0; i < ctx.FieldNames.size(); i++) {
			String fieldType = ctx.FieldTypes.get(ctx.FieldNames.get(i).toLowerCase());
			Object val = ctx.FieldValues.get(ctx.FieldNames.get(i).toLowerCase());
			ctx.Dic.put("{$Value}", val);
			fieldMapping = settings.fieldMappings().getByDestinationName(ctx.FieldNames.get(i));
			String sqlValue = null;
			
			if (fieldMapping != null) {
				try {
					val = ExpressionParser.Eval(fieldMapping.getSource(), ctx.Dic);
				} catch (Exception ex) {
					if (logger.isWarnEnabled()) logger.warn("Error while evaluating source field: " + fieldMapping.getSource() + " --> " + ex.getMessage());
				}
			}
			
			String oper = " = ";
			
			// A null value becomes "IS NULL" in a WHERE clause but "= NULL" in a SET clause.
			if (val == null) {
				sqlValue = "NULL";
				oper = " IS ";
			} else if (val instanceof Integer
					|| val instanceof Long
					|| val instanceof Float
					|| val instanceof Double
					|| fieldType.startsWith("numeric")) {
				// startsWith is case-sensitive, so a type configured as "NUMERIC(10,2)" reaches
				// this branch only when the value is a Java number.
				sqlValue = numericLiteral(val);
			} else if (val instanceof Date) {
				sqlValue = "'" + ExpressionUtils.toString(val, "yyyyMMdd") + "'";
			} else if (val instanceof String) {
				sqlValue = "'" + ((String) val).replaceAll("'", "''") + "'";
			} else {
				sqlValue = "'" + String.valueOf(val).replaceAll("'", "''") + "'";
				
			}
			// Clears the raw value so the dictionary does not keep the last field's value after
			// the loop.
			if (ctx.Dic.containsKey("{$Value}")) ctx.Dic.remove("{$Value}");
			if (sqlValue != null && fieldMapping != null) {
				fieldName = ctx.dsConfig.escapeTableName(fieldMapping.getDestination());

				if(fieldMapping.isPrimaryKey()) {
					whereList.add(fieldName + oper + sqlValue);
				} else {
					setList.add(fieldName + " = " + sqlValue);
				}
			}
		}
        
        // Both checks run before any SQL is sent, so an UPDATE without a key or without changes is
        // never executed.
        if(whereList.isEmpty()) {
        	throw new Exception("No WHERE infringement for UPDATE. Please set at least one PRIMARY KEY field in config");
        }
        
        if(setList.isEmpty()) {
        	throw new Exception("No update field SET list. Specify at least one UPDATE field");
        }

        sql += " SET " + ExpressionUtils.join(setList, ", ");
        sql += " WHERE " + ExpressionUtils.join(whereList, " AND ");
        
        try {
			jdbcBase.execute(sql);
			if (log.isInfoEnabled()) log.info("Carried out UPDATE statement " + sql);
		} catch (SQLException ex) {
			if (logger.isErrorEnabled()) {
				logger.error("Error while executing SQL UPDATE statement: ", ex);
				logger.error("SQL: " + sql);
			}
			throw ex;
		}
	}

	/**
	 * Java number types are printed with toString, so a Double can come out in exponent form such
	 * as "1.0E10". Any other value is trimmed and parsed as a BigDecimal, so " 1.5E3 " becomes
	 * "1500". Text that does not parse falls back to a quoted string with doubled quotes, so "n/a"
	 * becomes 'n/a'.
	 */
	private static String numericLiteral(Object val) {
		if (val instanceof Integer || val instanceof Long || val instanceof Float || val instanceof Double) {
			return "" + val;
		}
		try {
			return new BigDecimal(val.toString().trim()).toPlainString();
		} catch (NumberFormatException ex) {
			return "'" + val.toString().replaceAll("'", "''") + "'";
		}
	}

	/**
	 * Acts only when updateTableDefinition is on and the table does not exist; an existing table
	 * is never altered. Columns follow HashMap key order, so their order in CREATE TABLE is not
	 * fixed.
	 */
	private void ensureSchemaUpdate(CSVImportContext ctx, ELOJdbcBase jdbcBase) throws SQLException {
		
		ArrayList<String> schemaSqlStatements = new ArrayList<String>();
		String sql, fieldName;
		
		if(settings.isUpdateTableDefinition() && !jdbcBase.tableExists(settings.getTableName())) {
			sql = "CREATE TABLE " + ctx.dsConfig.escapeTableName(settings.getTableName()) + " (";
			String[] fieldSql = new String[ctx.FieldTypes.size()];

			int index = 0;
			Set<String> keySet = ctx.FieldTypes.keySet();
			Iterator<String> it = keySet.iterator();
			while (it.hasNext()) {
				String lookupName = it.next().toLowerCase();
				// The type map is keyed by lowercased names, so the column name is taken from the
				// mapping's destination to keep its configured case.
				fieldName = ctx.dsConfig.getQuotePrefix() + settings.fieldMappings().getByDestinationName(lookupName).getDestination() + ctx.dsConfig.getQuoteSuffix();
				fieldSql[index] = fieldName + " " + ctx.FieldTypes.get(lookupName);
				index++;
			}
			
			sql += ExpressionUtils.join(fieldSql, ", ");
			sql += ")";
			schemaSqlStatements.add(sql);
		}
		
		if (schemaSqlStatements.size() > 0) {
			for (int i = 0; i < schemaSqlStatements.size(); i++) {
				jdbcBase.execute(schemaSqlStatements.get(i));
			}

		} 
		
	}

	
	/**
	 * Column names are quoted with the data source's prefix and suffix in FieldNames order, and
	 * the values are built in the same order, so position i matches in both lists. Only
	 * SQLException is logged here; other exceptions propagate without a log entry.
	 */
	public void importRecordSql(CSVImportContext ctx, ELOJdbcBase jdbcBase) throws Exception {
		ensureSchemaUpdate(ctx, jdbcBase);
	
		ResultSet rs = null;
		Statement stmt = null;
		String sql = null;
		try {
			// Build the INSERT statement for the configured table
			// INSERT INTO <table>(...) VALUES( ... )
			sql = "INSERT INTO ";
			String[] sqlFields = new String[ctx.FieldNames.size()];
			String[] sqlValues = new String[ctx.FieldNames.size()];
			
			for (int i = 0; i < sqlFields.length; i++) {
				sqlFields[i] = ctx.dsConfig.getQuotePrefix() + ctx.FieldNames.get(i) + ctx.dsConfig.getQuoteSuffix();
			}
			
			sql += ctx.dsConfig.escapeTableName(settings.getTableName());
			sql += " (" + ExpressionUtils.join(sqlFields, ",") + ") VALUES (";
			FieldMapping fieldMapping;
			
			for(int i = 0; i < ctx.FieldNames.size(); i++) {
				String fieldType = ctx.FieldTypes.get(ctx.FieldNames.get(i).toLowerCase());
				Object val = ctx.FieldValues.get(ctx.FieldNames.get(i).toLowerCase());
				ctx.Dic.put("{$Value}", val);
				fieldMapping = settings.fieldMappings().getByDestinationName(ctx.FieldNames.get(i));
				if (fieldMapping != null) {
					try {
						val = ExpressionParser.Eval(fieldMapping.getSource(), ctx.Dic);
					} catch (Exception ex) {
						if (logger.isWarnEnabled()) logger.warn("Error while evaluating source field: " + fieldMapping.getSource() + " --> " + ex.getMessage());
					}
				}
				// Literals follow the same rules as in updateRecordSql: NULL, numeric, yyyyMMdd
				// dates, or quoted text with doubled single quotes.
				if (val == null) {
					sqlValues[i] = "NULL";
				} else if (val instanceof Integer
						|| val instanceof Long
						|| val instanceof Float
						|| val instanceof Double
						|| fieldType.startsWith("numeric")) {
					sqlValues[i] = numericLiteral(val);
				} else if (val instanceof Date) {
					sqlValues[i] = "'" + ExpressionUtils.toString(val, "yyyyMMdd") + "'";
				} else if (val instanceof String) {
					sqlValues[i] = "'" + ((String) val).replaceAll("'", "''") + "'";
				} else {
					sqlValues[i] = "'" + String.valueOf(val).replaceAll("'", "''") + "'";
					
				}
				// Unlike updateRecordSql, the key is kept when the value is null, so "{$Value}"
				// can remain in the dictionary after the last field.
				if (val != null && ctx.Dic.containsKey("{$Value}")) ctx.Dic.remove("{$Value}");
			}
			sql += ExpressionUtils.join(sqlValues, ",");
			sql += ")";
			
			jdbcBase.execute(sql);
		} catch (SQLException ex) {
			if (logger.isErrorEnabled()) {
				logger.error("Error while executing SQL INSERT statement: ", ex);
				logger.error("SQL: " + sql);
			}
			throw ex;
		} finally {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();

		}
	}
	

}
