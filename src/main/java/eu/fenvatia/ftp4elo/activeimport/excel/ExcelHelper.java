/*
 * Reads the named sheet, or the first sheet, of an .xlsx or .xls workbook with Apache POI and
 * turns it into either delimited text or a DataTable. Both paths pick the workbook class by file
 * extension, walk the rows in sheet order and fill gaps with blank cells. Numbers are formatted
 * through the shared ExcelValueHelper built from the locale strings given to the constructor.
 * convertToDataTable takes each column's type from its first data value and coerces later values
 * to it. When coercion fails, it falls back to String and reformats values already read as text.
 */
package eu.fenvatia.ftp4elo.activeimport.excel;

import com.github.martincooper.datatable.DataTable;
import com.github.martincooper.datatable.DataTableBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelHelper {
	private ExcelValueHelper valueHelper;

	public ExcelHelper() {
		// The cast selects the String constructor, so the helper gets a one-element array holding
		// null.
		this((String) null);
	}
	
	public ExcelHelper(String locString) {
		this.valueHelper = new ExcelValueHelper(new String[] { locString });
	}

	public ExcelHelper(String[] locales) {
		this.valueHelper = new ExcelValueHelper(locales);
	}
	
	public void convertToCSV(File inputFile, File outputFile) throws IOException {
		// Uses a semicolon delimiter and the first sheet.
		convertToCSV(inputFile, outputFile, ";", null);
	}
	
	public void convertToCSV(File inputFile, File outputFile, String delimiter, String sheetName) throws IOException {
		Workbook book = null;
		try {
			try (FileInputStream fis = new FileInputStream(inputFile);) {
				StringBuffer data = new StringBuffer();

				// The extension check ignores case, and any other extension is rejected before the
				// workbook is parsed.
				if (inputFile.getName().toLowerCase().endsWith(".xlsx")) {
					book = new XSSFWorkbook(fis);
				}
				else if (inputFile.getName().toLowerCase().endsWith(".xls")) {
					book = new HSSFWorkbook(fis);
				}
				else throw new IOException("File format not supported for conversion!");

				Sheet sheet = null;
				if (sheetName != null && sheetName.length() > 0) {
					sheet = book.getSheet(sheetName);
				}
				else {
					sheet = book.getSheetAt(0);
				}
				// POI returns null for an unknown sheet name, which is turned into an IOException
				// here.
				if (sheet == null) throw new IOException("Cannot find sheet: " + sheetName);

				Iterator<Row> rowIterator = sheet.iterator();
				while (rowIterator.hasNext()) {
					Row row = rowIterator.next();
					for (int cellIndex = 0; cellIndex < row.getLastCellNum(); cellIndex++) {
						Cell cell = row.getCell(cellIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
						// hasNext is read before the switch so the delimiter goes only between
						// cells: three cells give "a;b;c". A cell missing from the row is written
						// as an empty value.
						boolean hasNext = cellIndex + 1 < row.getLastCellNum();
						// Formula cells are written empty, without their cached result. Other
						// types such as error cells fall through to the cell's own text.
						switch (cell.getCellTypeEnum()) {
							case NUMERIC: {
								BigDecimal v = BigDecimal.valueOf(cell.getNumericCellValue());
								String fmt = this.valueHelper.format(v);
								data.append(fmt);
								break;
							}
							case STRING: {
								data.append(cell.getStringCellValue());
								break;
							}
							case FORMULA: {
								data.append("");
								break;
							}
							case BLANK: {
								data.append("");
								break;
							}
							case BOOLEAN: {
								data.append(cell.getBooleanCellValue());
								break;
							}
							default: {
								data.append(cell);
							}
						}
						if (hasNext) data.append(delimiter);
					}
					// Every row, including the last, ends with CRLF. A row with no cells yields an
					// empty line, because getLastCellNum is then negative and the cell loop does
					// not run.
					data.append("\r\n");
				}
				// The text is written as UTF-8, and an existing file is truncated rather than
				// appended to.
				Files.write(outputFile.toPath(), data.toString().getBytes("utf-8"), outputFile.isFile() ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.CREATE);
			}
		}
		finally {
			// Runs after try-with-resources has closed the stream, and also runs when parsing or
			// writing throws.
			if (book != null) {
				book.close();
				book = null;
			}
		}
	}
	
	public DataTable convertToDataTable(File inputFile, String sheetName, boolean firstLineColumnNames) throws FileNotFoundException, IOException {
		DataTable ret = null;
		long msecs = System.currentTimeMillis();
		ArrayList<ExcelCell> cells = new ArrayList<>();
		ExcelValueHelper vh = this.valueHelper;
		Workbook book = null;
		try {
			try (FileInputStream fis = new FileInputStream(inputFile);) {
				if (inputFile.getName().toLowerCase().endsWith(".xlsx")) {
					book = new XSSFWorkbook(fis);
				}
				else if (inputFile.getName().toLowerCase().endsWith(".xls")) {
					book = new HSSFWorkbook(fis);
				}
				else throw new IOException("File format not supported for conversion!");

				Sheet sheet = null;
				if (sheetName != null && sheetName.length() > 0) {
					sheet = book.getSheet(sheetName);
				}
				else {
					sheet = book.getSheetAt(0);
				}
				if (sheet == null) throw new IOException("Cannot find sheet: " + sheetName);
				// The real sheet name is stored so the table is named after the sheet even when
				// none was requested.
				sheetName = sheet.getSheetName();
				ArrayList<ExcelRow> rows = new ArrayList<>();
				int rowIndex = 0;
				Iterator<Row> rowIterator = sheet.iterator();
				while (rowIterator.hasNext()) {
					Row row = rowIterator.next();
					int cellIndex = 0;
					ExcelRow currentRow = null;
					// With a header row, row 0 gets no ExcelRow, and its values only supply
					// captions.
					if (!firstLineColumnNames || rowIndex > 0) {
						currentRow = new ExcelRow();
					}
					while (cellIndex < row.getLastCellNum()) {
						// A cell missing from the row reads as a blank cell, so later values keep their column.
						Cell cell = row.getCell(cellIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
						Object cellValue = null;
						ExcelCellType cellType = ExcelCellType.String;
						switch (cell.getCellTypeEnum()) {
							case NUMERIC: {
								// A numeric cell with a date format becomes a Date value; other
								// numeric cells become BigDecimal.
								if (DateUtil.isCellDateFormatted(cell)) {
									cellType = ExcelCellType.Date;
									cellValue = cell.getDateCellValue();
								}
								else {
									BigDecimal v = BigDecimal.valueOf(cell.getNumericCellValue());
									cellValue = v;
									cellType = ExcelCellType.Numeric;
								}
								break;
							}
							case STRING: {
								cellValue = cell.getStringCellValue();
								break;
							}
							case FORMULA: {
								cellValue = "";
								break;
							}
							case BLANK: {
								cellValue = "";
								break;
							}
							case BOOLEAN: {
								cellValue = cell.getBooleanCellValue();
								cellType = ExcelCellType.Boolean;
								break;
							}
							default: {
								cellValue = cell.toString();
							}
						}
						ExcelCell cellDef = null;
						// A column is defined the first time its index is reached, and the list
						// only grows. A header cell leaves the type Undefined so the next row
						// decides it. A column without a caption is named by index, so an unnamed
						// third column becomes "Column2".
						if (cells.size() <= cellIndex) {
							cellDef = new ExcelCell();
							if (rowIndex == 0 && firstLineColumnNames) {
								cellDef.setType(ExcelCellType.Undefined);
								if (cellValue != null && cellValue.toString().length() > 0) cellDef.setCaption(cellValue.toString());
							}
							else {
								cellDef.setType(cellType);
							}
							if (cellDef.getCaption() == null || cellDef.getCaption().length() == 0) {
								cellDef.setCaption("Column" + cellIndex);
							}
							cells.add(cellDef);
						}
						else {
							cellDef = cells.get(cellIndex);
							if (cellDef.getType() == ExcelCellType.Undefined) {
								cellDef.setType(cellType);
							}
							else if (cellDef.getType() != ExcelCellType.String && cellDef.getType() != cellType) {
								try {
									cellValue = vh.changeType(cellValue, cellDef.getType());
								}
								catch (Exception ex) {
									if (cellDef.isTypeFixed()) {
										throw new IOException("Cell value type mismatch (RowIndex := " + rowIndex + ", CellIndex := " + cellIndex + ")");
									}
									cellDef.setType(ExcelCellType.String);
									cellDef.setNeedsFormat(true);
								}
							}
							else if (cellDef.getType() == ExcelCellType.String && cellType != ExcelCellType.String) {
								cellDef.setNeedsFormat(true);
							}
						}
						if (currentRow != null) currentRow.Values.add(cellValue);
						cellIndex++;
					}
					// Rows with no values are skipped, and the first row that isEmpty reports as
					// empty ends reading, so any rows below it are dropped.
					if (currentRow != null && currentRow.Values.size() > 0) {
						if (currentRow.isEmpty()) break;
						rows.add(currentRow);
					}
					rowIndex++;
				}
				boolean needsFormat = false;
				DataTableBuilder builder = DataTableBuilder.create(sheetName);
				for (ExcelCell cellDef : cells) {
					// Columns are built in index order with the class each ExcelCell reports for
					// its final type.
					builder = builder.withColumn(cellDef.getColumnClass(), cellDef.getCaption());
					if (cellDef.isNeedsFormat()) needsFormat = true;
				}
				ret = builder.build().get();
				for (ExcelRow row : rows) {
					// A column that fell back to String gets the values read before the fallback as text too.
					for (int i = 0; needsFormat && i < row.Values.size(); i++) {
						Object v = row.Values.get(i);
						if (cells.get(i).isNeedsFormat() && v != null && !(v instanceof String))
							row.Values.set(i, v instanceof BigDecimal ? vh.format((BigDecimal) v) : v.toString());
					}
					ret.rows().add(row.Values.toArray(new Object[0]));
				}
			}
		}
		finally {
			if (book != null) {
				book.close();
				book = null;
			}
		}
		msecs = System.currentTimeMillis() - msecs;
		// Prints the elapsed time in milliseconds to standard output.
		System.out.println(msecs);
		return ret;
	}
	
	public static void main(String[] args) throws IOException {
		// args[0] is a workbook or a directory. An optional args[1] holds semicolon-separated
		// locales, so "de_DE;en_US" gives two entries.
		File inFile = new File(args[0]);
		File outFile = new File(inFile.toString() + ".csv");
		String[] locale = null;
		if (args.length > 1) {
			locale = args[1].split(";");
		}
		ExcelHelper eh = new ExcelHelper(locale);
		if (inFile.isDirectory()) {
			// Only the directory's direct entries are scanned. Each CSV keeps the full input name
			// plus ".csv", so "a.xlsx" becomes "a.xlsx.csv".
			for (File fil : inFile.listFiles()) {
				if (fil.isFile() && (fil.getName().toLowerCase().endsWith(".xlsx") || fil.getName().toLowerCase().endsWith(".xls"))) {
					outFile = new File(fil.toString() + ".csv");
					eh.convertToCSV(fil, outFile);
				}
			}
		}
		else {
			eh.convertToCSV(inFile, outFile);
		}
	}

	
}
