/*
 * Exports beans to a single-sheet .xls download and imports rows from the first sheet of an
 * uploaded workbook. On export, the field map's order sets the columns: its values become the
 * header and its keys select each bean's values. On import, the header text is mapped back to
 * field codes through nameMap, and each cell is stored as a number or as text according to
 * typeMap.
 */
package cn.torlezo.util;

import cn.torlezo.dao.BaseDao;
import cn.torlezo.model.DynaBean;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * Excel(.xls)导出与导入:表头为字段名称
 */
public class ExcelUtil {

	/**
	 * 把数据按字段(编码->名称)写成一个工作表,作为下载写入response
	 */
	public static void listToExcel(List<DynaBean> list, LinkedHashMap<String, String> fieldMap, String sheetName,
			HttpServletResponse response, DynaBean appBean, String key) throws Exception {
		Workbook workbook = new HSSFWorkbook();
		Sheet sheet = workbook.createSheet(sheetName);
		Row header = sheet.createRow(0);
		int c = 0;
		for (String name : fieldMap.values()) {
			// Header cells follow the LinkedHashMap's insertion order, which the data loop below
			// follows too, so names and values line up by column.
			header.createCell(c++).setCellValue(name);
		}
		int r = 1;
		for (DynaBean bean : list) {
			Row row = sheet.createRow(r++);
			c = 0;
			for (String code : fieldMap.keySet()) {
				Object value = bean.get(code);
				Cell cell = row.createCell(c++);
				if (value instanceof Number) {
					// Numbers become numeric cells so the spreadsheet can compute with them; null
					// values leave the cell blank.
					cell.setCellValue(((Number) value).doubleValue());
				} else if (value != null) {
					cell.setCellValue(value.toString());
				}
			}
		}
		response.setContentType("application/vnd.ms-excel");
		// The download is named after the application's APPID, for example "A1.xls".
		response.setHeader("Content-Disposition", "attachment;filename=" + appBean.getStr("APPID") + ".xls");
		OutputStream out = response.getOutputStream();
		workbook.write(out);
		workbook.close();
		// The workbook is written in full before closing; the response stream itself is only
		// flushed, not closed.
		out.flush();
	}

	/**
	 * 读取第一个工作表:首行为字段名称,按名称->编码取值,数字(num)与字符(str)按类型转换
	 */
	public static List<DynaBean> excelToList(DynaBean paramBean, BaseDao dao, MultipartFile file, String table,
			Map typeMap, LinkedHashMap<String, String> nameMap) throws Exception {
		List<DynaBean> list = new ArrayList<DynaBean>();
		DataFormatter formatter = new DataFormatter();
		try (InputStream in = file.getInputStream(); Workbook workbook = WorkbookFactory.create(in)) {
			Sheet sheet = workbook.getSheetAt(0);
			Row header = sheet.getRow(0);
			if (header == null) {
				throw new ExcelException("工作表没有表头");
			}
			// Row 0 is the header, so data starts at 1; getLastRowNum is inclusive, hence <=.
			for (int r = 1; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				// Rows never created in the sheet come back null and are skipped.
				if (row == null) {
					continue;
				}
				DynaBean bean = new DynaBean(table);
				for (Cell head : header) {
					// Header text is trimmed before the lookup; a column whose name is not in
					// nameMap is ignored.
					String code = nameMap.get(formatter.formatCellValue(head).trim());
					Cell cell = row.getCell(head.getColumnIndex());
					if (code == null || cell == null || cell.getCellType() == CellType.BLANK) {
						continue;
					}
					if ("num".equals(typeMap.get(code)) && cell.getCellType() == CellType.NUMERIC) {
						double number = cell.getNumericCellValue();
						// Whole numbers become long and others stay double, so 3.0 is stored as 3
						// and 2.5 as 2.5.
						bean.set(code, number == Math.rint(number) ? (Object) (long) number : (Object) number);
					} else {
						// Other cells, including numbers in fields not typed num, are stored as
						// the text DataFormatter shows for them.
						bean.set(code, formatter.formatCellValue(cell));
					}
				}
				if (bean.getValues().size() > 1) {
					list.add(bean);
				}
			}
		}
		return list;
	}
}
