/*
 * Reads a legacy binary Excel (.xls) workbook, from a checked file path or from a caller's stream,
 * and turns sheets into maps from row number to the row's cell values as strings. Either
 * constructor loads the whole workbook and records its sheet count before any read method can be
 * used. Single-sheet reads key each list by the sheet's own 0-based row index. The all-sheets read
 * joins the sheets in order and renumbers the rows consecutively from 0.
 */
package net.taltevan.isone.importtools.ExcelUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

@SuppressWarnings("deprecation")
public class MSExcelReader {

	private File fileObject;

	private HSSFWorkbook Workbook;

	private int NumberOfSheets;

	public MSExcelReader(String filePath) throws Exception {
		this.checkFile(filePath);
		this.loadFile();
	}

	/**
	 * The stream is neither path-checked nor closed here, so the caller still owns it.
	 */
	public MSExcelReader(InputStream fileStream) throws Exception {
		this.loadFile(fileStream);
	}

	/**
	 * The path must end in lowercase ".xls", and the file must be an existing regular file the
	 * process can read; otherwise construction fails.
	 */
	private void checkFile(String filePath) throws Exception {
		if (!filePath.endsWith(".xls"))
			throw new Exception("Is not a .xls file, Can't operate!");
		this.fileObject = new File(filePath);
		if (this.fileObject.canRead()
				&& this.fileObject.isFile()) {
			return;
		}

		throw new Exception("This file can not be operated!");
	}

	private void loadFile() throws Exception {
		// the workbook is read fully into memory, so the stream can be closed afterwards
		try (FileInputStream fileStream = new FileInputStream(this.fileObject)) {
			this.Workbook = new HSSFWorkbook(fileStream);
		}
		this.setNumberOfSheets(this.Workbook.getNumberOfSheets());
	}

	private void loadFile(InputStream fileStream) throws Exception {
		this.Workbook = new HSSFWorkbook(fileStream);
		this.setNumberOfSheets(this.Workbook.getNumberOfSheets());
	}

	/**
	 * Row indexes and sheet boundaries are lost: if sheet 0 has rows 0 and 2 and sheet 1 has row
	 * 0, the result keys are 0, 1 and 2.
	 */
	public Map<Integer, List<String>> getSheetData() {
		Map<Integer, List<String>> map = new LinkedHashMap<Integer, List<String>>();
		for (int i = 0; i < this.NumberOfSheets; i++) {
			Map<Integer, List<String>> map0 = this.getSheetData(i);
			if (map0 != null) {
				this.insertMaps(map, map0);
			}
		}
		return map;
	}

	public Map<Integer, List<String>> getSheetData(int index) {

		HSSFSheet sheet = this.Workbook.getSheetAt(index);
		return sheet == null ? null : this.getSheetResult(sheet);
	}

	public Map<Integer, List<String>> getSheetData(String name) {

		HSSFSheet sheet = this.Workbook.getSheet(name);
		return sheet == null ? null : this.getSheetResult(sheet);
	}

	/**
	 * Missing rows are skipped, so keys can have gaps, such as 0 and 3 when rows 1 and 2 are
	 * empty; a row with no cells gets an empty list. If one cell throws, it is left out and later
	 * values in that row shift left. If the sheet loop fails, the rows read so far are still
	 * returned.
	 */
	private Map<Integer, List<String>> getSheetResult(HSSFSheet sheet) {
		Map<Integer, List<String>> map = new LinkedHashMap<Integer, List<String>>();

		try {
			int rowNum = sheet.getLastRowNum();
			HSSFRow row = null;
			for (int i = 0; i <= rowNum; i++) {
				row = sheet.getRow(i);
				if (row != null) {
					List<String> list = new ArrayList<String>();

					// POI reports the last cell number as one past the last cell index, so the
					// loop covers columns 0 to cellNum - 1.
					int cellNum = row.getLastCellNum();
					for (int j = 0; j < cellNum; j++) {
						try {
							HSSFCell cell = row.getCell(j);
							if (cell == null) {
								// Gaps are kept as the literal text "null" so later values keep
								// their column positions.
								list.add("null");
								continue;
							}
							list.add(this.getCellValueToString(cell));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					map.put(i, list);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return map;
	}

	/**
	 * Returns null only for a null cell. Formula, blank, error and any other cell type give an
	 * empty string.
	 */
	public String getCellValueToString(HSSFCell cell) {
		String rtnVal = null;
		if (cell != null) {
			switch (cell.getCellType()) {
			case HSSFCell.CELL_TYPE_STRING:
				rtnVal = cell.getStringCellValue();
				break;
			case HSSFCell.CELL_TYPE_NUMERIC:
				if (HSSFDateUtil.isCellDateFormatted(cell)) {
					// Converted through the JVM's default time zone and formatted in the default
					// locale, so the text depends on the machine that runs it.
					rtnVal = HSSFDateUtil.getJavaDate(cell
							.getNumericCellValue()).toLocaleString();
				} else {
					// This changes the cell's type inside the loaded workbook, so any later read
					// of the same cell sees a string cell.
					cell.setCellType(HSSFCell.CELL_TYPE_STRING);
					rtnVal = cell.getStringCellValue();
				}
				break;
			case HSSFCell.CELL_TYPE_BOOLEAN:
				rtnVal = String.valueOf(cell.getBooleanCellValue());
				break;
			default:
				rtnVal = "";
				break;
			}
		}

		return rtnVal;
	}

	private void insertMaps(Map<Integer, List<String>> map0,
			Map<Integer, List<String>> map1) {
		try {
			// New keys continue from the current size. This keeps keys consecutive because this
			// method is the only thing that fills map0, starting from empty.
			int key = map0.size();
			for (List<String> list : map1.values()) {
				map0.put(key++, list);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public int getNumberOfSheets() {
		return this.NumberOfSheets;
	}

	private void setNumberOfSheets(int numberOfSheets) {
		this.NumberOfSheets = numberOfSheets;
	}
}
