/*
 * Runs a configured SQL query against a named data source and writes each result row as an XML
 * metadata file into the import directory. execute resolves the data source and may load a
 * bookmark from _bookmark.txt. It then walks the rows column by column and skips rows whose
 * bookmark column is at or below the stored bookmark. After the whole query has been read, it
 * writes the highest bookmark value seen back to the file. Any failure is logged and reported as
 * false.
 */
package eu.fenvatia.ftp4elo.activeimport.database;

import eu.fenvatia.elo.easyapi.ELOJdbcBase;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;
import eu.fenvatia.ftp4elo.sql.DataSourceConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

public class DatabaseExportAction extends ActionBase {

	
	public static void main(String[] args) {

	}

	public void destroy() {
		
	}

	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		initLogger(importDir);
		String dsName = action.getString("datasource");
		String sqlExport = action.getString("sql");
		String idColumn = action.getString("idcolumn");
		String bookmarkColumn = action.getString("bookmarkcolumn");
		File bookmarkFile = null;
		
		ELOFtpConfig config = ELOFtpConfig.getCurrentConfig();
		DataSourceConfig dsConfig = null;
		
		// Data source names match ignoring case and the first match wins. No match leaves dsConfig
		// null, and execute then returns false.
		for (DataSourceConfig ds : config.getDataSourceConfigs()) {
			if (ds.getName().equalsIgnoreCase(dsName)) {
				dsConfig = ds;
				break;
			}
		}
		
		String exportDir = importDir.getPath();
		String bookmarkValue = null;
		// Without a bookmark column the file is neither read nor written, so every row is exported
		// on each run.
		if ( (bookmarkColumn != null) && (bookmarkColumn.length() > 0) ) {
			bookmarkFile = new File(exportDir, "_bookmark.txt");
		}
		
		if (bookmarkFile != null) {
			if (bookmarkFile.isFile()) {
				try {
					List<String> allLines = Files.readAllLines(bookmarkFile.toPath(), StandardCharsets.UTF_8);
					// Only the first line counts. An empty file makes get(0) throw, the catch
					// swallows it and bookmarkValue stays null, so all rows are exported.
					bookmarkValue = allLines.get(0);
				} catch (Exception e) {
					// Ignore Reading Errors.
				}
			}
		}
		
		// rows up to the stored bookmark were exported by an earlier run
		final String lastBookmark = bookmarkValue;
		if (dsConfig != null) {
			ELOJdbcBase jdbcBase = null;
			try {
				
				jdbcBase = new ELOJdbcBase(dsConfig);
				Statement stmt = jdbcBase.getConnection().createStatement();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				try (ResultSet rs = stmt.executeQuery(sqlExport)) {
					ResultSetMetaData md = rs.getMetaData();
					while (rs.next()) {
						XMLMetaDocument xmlMeta = new XMLMetaDocument();
						boolean exported = false;
						for (int i=1;i<=md.getColumnCount();i++) {
							String colName = md.getColumnName(i);
							String colString = rs.getString(i);
							
							// DATE and TIMESTAMP values become yyyyMMddHHmmss, so their string
							// order follows time order in the bookmark comparison. Other types
							// keep their getString value.
							if (md.getColumnType(i) == Types.DATE ) {
								Date date = rs.getDate(i);
								if (date != null) {
									colString = sdf.format(date);
								}
							} else if (md.getColumnType(i) == Types.TIMESTAMP ) {
								try {
									// A null timestamp throws here, and the catch keeps the
									// getString value, which is then null.
									long d = rs.getTimestamp(i).toInstant().toEpochMilli();
									java.sql.Date d1 = new java.sql.Date(d);
									colString = sdf.format(d1);
								} catch (Exception ee) {}
							}
							if ( (colString != null) && (colString.length() > 0) ) {
								// Update Bookmark...
								if (colName.equalsIgnoreCase(bookmarkColumn) ) {
									// This is case-insensitive string order, not numeric order.
									// With stored bookmark "0005", rows with "0004" or "0005" are
									// skipped and "0007" is exported. Also, "9" counts as greater
									// than "10".
									exported = lastBookmark != null && colString.compareToIgnoreCase(lastBookmark) <= 0;
									// compare to bookmark!
									// If bookmark is empty or column value after bookmark set new bookmark..
									if ( (bookmarkValue == null) || (colString.compareToIgnoreCase(bookmarkValue) > 0) ) {
										// This keeps the largest value over all rows.
										// bookmarkValue can only become non-null when bookmarkFile
										// was set, and the write below relies on that.
										bookmarkValue = colString;
									}
									
									
								}
							}
							xmlMeta.setMetaKey(colName, colString);
						}
						
						if (exported) {
							continue;
						}
						String uuid = UUID.randomUUID().toString();
						if ( (idColumn != null) && (idColumn.length() > 0) ) {
							// The id column value becomes the file name, so rows sharing an id get
							// the same name and a null id gives "null.xml".
							uuid = rs.getString(idColumn);
						}
						File exportFile = new File(exportDir, uuid+".xml");
						xmlMeta.saveTo(exportFile);
					}
				}
				// This runs only after the whole result set was read. An exception earlier skips
				// it, so the next run starts again from the old bookmark.
				if (bookmarkValue != null) {
					// Now save bookmark file..
					Files.write(bookmarkFile.toPath(), bookmarkValue.getBytes());
				}
			} catch (Exception ex) {
				// This message is used for every failure in the block, including query and file
				// errors.
				if (log.isErrorEnabled()) {
					log.error("Cannot open JDBC connection: "+ex);
				}
				return false;
			} finally {
				if (jdbcBase != null) {
					jdbcBase.close();
				}
			}
			
			
		} else {
			if (log.isErrorEnabled()) {
				log.error("Cannot find data source: "+dsName);
			}
			return false;
		}
		return true;
	}

}
