/*
 * Thin wrappers over Apache POI's HSSF classes for reading legacy .xls workbooks one step at a
 * time: workbook, sheet, row, cell, then the cell's text. Callers open a workbook from a stream,
 * pick a sheet by zero-based index, walk rows up to getLastRowNum and cells up to getLastCellNum,
 * and turn each cell into a string with getCellStrValue. CreateExcel writes a fixed five-row
 * sample sheet to a file.
 */
package net.taltevan.isone.commons;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;

public class ExcelTool {

	/**
	 * 获取整个Excel的工作本
	 * 
	 * @param excelFileInputStream
	 *            Excel文件的输入流
	 * @return HSSFWorkbook对象
	 * @throws IOException
	 *             读取Excel文件时， 底层代码可能抛出此异常
	 * 
	 */
	public static HSSFWorkbook getWorkbook(FileInputStream excelFileInputStream)
			throws IOException {
		HSSFWorkbook workbook = new HSSFWorkbook(excelFileInputStream);
		return workbook;
	}

	/**
	 * 
	 * 获取Excel工作本中有多少个工作表
	 * 
	 * @param workbook
	 *            从Excel文件中读取出的工作本
	 * @return 工作表的数量
	 * 
	 */
	public static int getNumberOfSheets(HSSFWorkbook workbook) {
		return workbook.getNumberOfSheets();
	}

	/**
	 * 
	 * 获取工作本中的第xxx个工作表
	 * 
	 * @param workbook
	 *            从Excel文件中读取出的工作本
	 * @param numSheets
	 *            想要获取第几个工作表，从0开始0<=numSheets<
	 *            ExcelTool.getNumberOfSheets(workbook)
	 * @return 指定的HSSFSheet对象
	 */
	public static HSSFSheet getSheetAt(HSSFWorkbook workbook, int numSheets) {
		HSSFSheet aSheet = workbook.getSheetAt(numSheets);// 获取到工作表，因为一个excel可能有多个工作表
		return aSheet;
	}

	/**
	 * 
	 * 获取工作表中最后一行的索引值
	 * 
	 * @param sheet
	 *            工作表对象
	 * @return 最后一行的索引值
	 */
	public static int getLastRowNum(HSSFSheet sheet) {
		// POI's last row index is zero-based and inclusive, so a row loop runs to <= this value.
		return sheet.getLastRowNum();
	}

	/**
	 * 
	 * 获取工作表中指定索引的这一行内容
	 * 
	 * @param sheet
	 *            工作表对象
	 * @param rowNum
	 *            行索引，从0开始
	 * @return HSSFRow行对象
	 */
	public static HSSFRow getRow(HSSFSheet sheet, int rowNum) {
		// Returns null for a row that was never written, so callers check before reading cells.
		HSSFRow row = sheet.getRow(rowNum);
		return row;
	}

	/**
	 * 获取一行中最后一列的索引
	 * 
	 * @param row
	 *            Excel工作表的行对象
	 * @return 最后一列的索引
	 */
	public static int getLastCellNum(HSSFRow row) {
		// Unlike the row count, POI's getLastCellNum is one past the last cell index and -1 for an
		// empty row, so cell loops use < this value.
		return row.getLastCellNum();
	}

	/**
	 * 获取一行中的指定的某一列
	 * 
	 * @param row
	 *            Excel工作表的行对象
	 * @param cellNum
	 *            列的索引，从0开始
	 * @return HSSFCell 列对象
	 */
	public static HSSFCell getCell(HSSFRow row, int cellNum) {
		// Returns null for a cell that does not exist in the row.
		return row.getCell(cellNum);
	}

	/**
	 * 获取一列的值，字符串值
	 * 
	 * @param cell
	 *            Excel单元的列对象
	 * @return 列对象的字符串值
	 */
	public static String getCellStrValue(HSSFCell cell) {
		// Formula, blank and any other cell type all give an empty string; formulas are not
		// evaluated, so a cell holding =1+1 yields "" rather than "2".
		int cellType = cell.getCellType();
		String cellStrValue = "";
		switch (cellType) {
		case Cell.CELL_TYPE_STRING:
			cellStrValue = cell.getStringCellValue();
			break;
		case Cell.CELL_TYPE_BOOLEAN:
			cellStrValue = String.valueOf(cell.getBooleanCellValue());
			break;
		case Cell.CELL_TYPE_NUMERIC:
			// Date-formatted numbers are rendered as yyyy-MM-dd HH:mm:ss in the JVM's default time
			// zone; other numbers use Double's text, so a cell showing 3 becomes "3.0".
			if (HSSFDateUtil.isCellDateFormatted(cell)) {
				Date da = cell.getDateCellValue();
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				cellStrValue = sdf.format(da).trim();
			} else {
				cellStrValue = String.valueOf(cell.getNumericCellValue());
			}
			break;
		case Cell.CELL_TYPE_FORMULA:
			cellStrValue = "";
			break;
		case Cell.CELL_TYPE_BLANK:
			cellStrValue = "";
			break;
		default:
			cellStrValue = "";
			break;
		}
		return cellStrValue;
	}

	/**
	 * Same conversion as the HSSFCell overload for any Cell implementation, with the date check
	 * still going through HSSFDateUtil.
	 */
	public static String getCellStrValue(Cell cell) {
		int cellType = cell.getCellType();
		String cellStrValue = "";
		switch (cellType) {
		case Cell.CELL_TYPE_STRING:
			cellStrValue = cell.getStringCellValue();
			break;
		case Cell.CELL_TYPE_BOOLEAN:
			cellStrValue = String.valueOf(cell.getBooleanCellValue());
			break;
		case Cell.CELL_TYPE_NUMERIC:
			if (HSSFDateUtil.isCellDateFormatted(cell)) {
				Date da = cell.getDateCellValue();
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				cellStrValue = sdf.format(da).trim();
			} else {
				cellStrValue = String.valueOf(cell.getNumericCellValue());
			}
			break;
		case Cell.CELL_TYPE_FORMULA:
			cellStrValue = "";
			break;
		case Cell.CELL_TYPE_BLANK:
			cellStrValue = "";
			break;
		default:
			cellStrValue = "";
			break;
		}
		return cellStrValue;
	}

	public static void CreateExcel(String outputFile) {

		try {
			// HSSFWorkbook对象
			HSSFWorkbook wb = new HSSFWorkbook();
			HSSFSheet sheet = wb.createSheet("new sheet");

			// 创建单元
			for (int i = 0; i < 5; i++) {
				HSSFRow row = sheet.createRow((short) i);
				HSSFCell cell = row.createCell(0);
				cell.setCellValue(1.0);
				row.createCell(1).setCellValue(1.2);
				row.createCell(2).setCellValue("This is a string");
				row.createCell(3).setCellValue(true);
			}

			// 保存文件
			FileOutputStream fileOut = new FileOutputStream(outputFile);
			// The finally closes the output stream even when writing fails.
			try {
				wb.write(fileOut);
			} finally {
				fileOut.close();
			}
		} catch (Exception e) {
			// Any exception, including a failure to open the output file, is only printed here, so
			// the caller gets no signal that the file was not written.
			System.out.println("已运行 xlCreate() : " + e);
		}
	}
}
