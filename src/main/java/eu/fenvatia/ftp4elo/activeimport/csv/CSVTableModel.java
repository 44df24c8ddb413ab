package eu.fenvatia.ftp4elo.activeimport.csv;

import java.util.ArrayList;

/**
 * The rows of a CSV file, each as its cells.
 */
public class CSVTableModel {

	private final ArrayList<String[]> rowData = new ArrayList<String[]>();

	public ArrayList<String[]> getRowData() {
		return rowData;
	}
}
