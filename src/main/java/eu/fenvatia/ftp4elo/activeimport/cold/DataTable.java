package eu.fenvatia.ftp4elo.activeimport.cold;

import java.util.LinkedHashMap;

/**
 * A table layout: a name and its columns (name and type) in order.
 */
public class DataTable {
	protected String tableName;
	protected final DataColumnCollection columns = new DataColumnCollection();

	public static class DataColumnCollection extends LinkedHashMap<String, Class<?>> {
		private static final long serialVersionUID = 1L;

		public void add(String name, Class<?> type) {
			put(name, type);
		}
	}

	public DataColumnCollection getColumns() {
		return columns;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
