/*
 * Reads the whole file into memory and splits it character by character into rows of cells,
 * keeping track of whether the current cell is inside double quotes.
 */
package eu.fenvatia.ftp4elo.activeimport.csv;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a UTF-8 CSV file. Cells are separated by ";" when the first line holds one, else by ",";
 * a cell in double quotes may hold separators, line breaks and doubled quotes.
 */
public class CSVFileReader {

	private final File file;

	public CSVFileReader(File file) {
		this.file = file;
	}

	public CSVTableModel readAsTable() throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		int eol = text.indexOf('\n');
		// Only the first line decides the separator: "a;b,c" gives ';' and "a,b" gives ','.
		char sep = (eol < 0 ? text : text.substring(0, eol)).indexOf(';') >= 0 ? ';' : ',';
		CSVTableModel model = new CSVTableModel();
		List<String> row = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				// Inside quotes, two quotes in a row become one quote in the cell, and the second
				// one is skipped.
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					cell.append(c);
				}
			} else if (c == '"') {
				// A quote outside quotes opens a quoted stretch even in the middle of a cell, and
				// the quote itself is not kept.
				quoted = true;
			} else if (c == sep) {
				row.add(cell.toString());
				cell.setLength(0);
			} else if (c == '\n') {
				row.add(cell.toString());
				cell.setLength(0);
				model.getRowData().add(row.toArray(new String[0]));
				row.clear();
			} else if (c != '\r') {
				cell.append(c);
			}
		}
		// Adds the last row when the file does not end with a line break, and adds no empty row
		// when it does.
		if (cell.length() > 0 || !row.isEmpty()) {
			row.add(cell.toString());
			model.getRowData().add(row.toArray(new String[0]));
		}
		return model;
	}
}
