/*
 * Creates an empty in-memory .xls workbook bound to an output stream, either one the caller passes
 * in or one opened on an existing file. A sheet is built from a map whose keys are row indexes and
 * whose values each hold a "cellList" of per-column maps, and every cell is written as rich text.
 * A sheet's name comes from the "name" parameter, or else from the current time.
 */
package net.taltevan.isone.importtools.ExcelUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class MSExcelWriter {
	private HSSFWorkbook workBook;
	@SuppressWarnings("unused")
	private OutputStream fileObject;

	public MSExcelWriter(String filePath) throws Exception {
		this.loadFile(filePath);
	}

	public MSExcelWriter(OutputStream oStream) throws Exception {
		this.loadFile(oStream);
	}

	/**
	 * Path rules: lowercase ".xls" suffix, and an existing regular file that is
	 * readable. Opening a FileOutputStream on it truncates the file at once.
	 */
	private void loadFile(String filePath) throws Exception {
		if (!filePath.endsWith(".xls")) {
			throw new Exception("Is not a .xls file, Can't operate!");
		}

		// The file must already exist, because canRead is false for a missing path; this method
		// never creates a new file.
		File fileObject = new File(filePath);
		if (fileObject.canRead()
				&& fileObject.isFile()) {
			this.loadFile(new FileOutputStream(fileObject));
			return;
		}

		throw new Exception("This file can not be operated!");
	}

	private void loadFile(OutputStream oStream) throws Exception {
		if (oStream == null) {
			throw new Exception("OutputStream is Null.");
		}

		this.fileObject = oStream;
		this.createWorkbook();
	}

	@SuppressWarnings("unused")
	private void setSheetData(
			Map<Integer, Map<String, Object>> sheetMap_Entity,
			Map<String, String> sheetMap_Parameter) throws Exception {
		this.checkMap(sheetMap_Entity);
		this.createSheet(sheetMap_Entity, sheetMap_Parameter);
	}

	private void checkMap(Map<Integer, Map<String, Object>> sheetMap_Entity)
			throws Exception {
		if (sheetMap_Entity.isEmpty()) {
			throw new Exception("Null MapValue Exception!");
		}
	}

	/**
	 * Creates a workbook only on the first call; later calls keep the existing workbook and its
	 * sheets.
	 */
	private void createWorkbook() throws Exception {
		if (this.workBook == null) {
			this.workBook = new HSSFWorkbook();
		}
	}

	private void createSheet(Map<Integer, Map<String, Object>> sheetMap_Entity,
			Map<String, String> sheetMap_Parameter) throws Exception {
		String sheetName = null;
		// If the "name" key is present, its value must not be null, because it is trimmed.
		if (sheetMap_Parameter.containsKey("name")) {
			sheetName = sheetMap_Parameter.get("name").trim();
		} else {
			// Gives a name such as "sheet_" followed by the epoch time in milliseconds.
			sheetName = "sheet_" + new Date().getTime();
		}

		HSSFSheet sheet = this.workBook.createSheet(sheetName);
		this.createRow(sheet, sheetMap_Entity);
	}

	private void createRow(HSSFSheet sheet,
			Map<Integer, Map<String, Object>> sheetMap_Entity) {
		HSSFRow row = null;
		Map<String, Object> map = null;
		List<Map<String, String>> cellList = null;
		// Each key is used as a 0-based row index. Each value map must hold a "cellList" entry of
		// type List<Map<String, String>>; the cast is unchecked.
		for (Integer lineNumber : sheetMap_Entity.keySet()) {
			row = sheet.createRow(lineNumber);

			map = sheetMap_Entity.get(lineNumber);
			cellList = (List<Map<String, String>>) map.get("cellList");
			this.createCell(row, cellList);
		}
	}

	private void createCell(HSSFRow row, List<Map<String, String>> cellList) {
		HSSFCell cell = null;
		HSSFRichTextString RichTextString = null;
		String cellValue = null;
		Map<String, String> map = null;
		int cellSize = cellList.size();
		for (int i = 0; i < cellSize; i++) {
			map = cellList.get(i);
			// The list position becomes the column index. An empty map leaves that column without
			// a cell, so values in later positions still land in their own columns.
			if (!map.isEmpty()) {
				cell = row.createCell(i);
				cellValue = map.get("cellValue");
				// Every value is stored as text, even when it looks like a number or a date.
				RichTextString = new HSSFRichTextString(cellValue);
				cell.setCellValue(RichTextString);
			}
		}
	}
}
