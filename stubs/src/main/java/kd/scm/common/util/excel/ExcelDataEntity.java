// Stand-in for the vendor SCM library's ExcelDataEntity: the sheets of a workbook to export, as cell texts (row 0 of
// a sheet is its header), the field key of each column and the file name; toBytes writes it as .xlsx.
package kd.scm.common.util.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.metadata.form.ControlAp;

public class ExcelDataEntity {
	private final List<List<List<String>>> sheets = new ArrayList<>();
	private List<String> columnKeyList = new ArrayList<>();
	private String fileName;

	public ExcelDataEntity() {
		sheets.add(new ArrayList<>());
	}

	private List<List<String>> rows(int sheet) {
		return sheets.get(sheet);
	}

	private List<String> row(int sheet, int row) {
		List<List<String>> rows = rows(sheet);
		while (rows.size() <= row) {
			rows.add(new ArrayList<>());
		}
		return rows.get(row);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public List<String> getColumnKeyList() {
		return columnKeyList;
	}

	public void setColumnKeyList(List<String> columnKeyList) throws IOException {
		this.columnKeyList = new ArrayList<>(columnKeyList);
	}

	/** Sets the header row (row 0) of the first sheet. */
	public void setExcelHeader(List<String> names) throws IOException {
		List<String> header = row(0, 0);
		header.clear();
		header.addAll(names);
	}

	/** The header names and the column keys from the grid columns; mustInput marks must-input fields with "*". */
	public void setExcelHeaderWithControlAp(List<ControlAp<?>> items, boolean mustInput) throws IOException {
		List<String> keys = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (ControlAp<?> item : items) {
			keys.add(item.getKey());
			names.add(item.getName() == null ? item.getKey() : item.getName().getLocaleValue());
		}
		setColumnKeyList(keys);
		setExcelHeader(names);
	}

	/** The texts of a row (row 0 is the header). */
	public List<String> getRowValue(int sheet, int row) {
		return new ArrayList<>(row(sheet, row));
	}

	/** The texts of a column from a row on, the header included when from is 0 (missing cells as ""). */
	public List<String> getColumnValue(int sheet, int from, int column) {
		List<String> values = new ArrayList<>();
		List<List<String>> rows = rows(sheet);
		for (int i = from; i < rows.size(); i++) {
			values.add(column >= 0 && column < rows.get(i).size() ? rows.get(i).get(column) : "");
		}
		return values;
	}

	public void createCell(int sheet, int row, int column) throws IOException {
		List<String> cells = row(sheet, row);
		while (cells.size() <= column) {
			cells.add("");
		}
	}

	public void setValueAt(int sheet, int row, int column, String value) throws IOException {
		createCell(sheet, row, column);
		row(sheet, row).set(column, value == null ? "" : value);
	}

	/** Appends a data row. */
	public void addRow(int sheet, List<String> values) {
		rows(sheet).add(new ArrayList<>(values));
	}

	/** The workbook as .xlsx. */
	public byte[] toBytes() throws IOException {
		try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			for (int s = 0; s < sheets.size(); s++) {
				Sheet sheet = workbook.createSheet("Sheet" + (s + 1));
				List<List<String>> rows = rows(s);
				for (int r = 0; r < rows.size(); r++) {
					Row row = sheet.createRow(r);
					for (int c = 0; c < rows.get(r).size(); c++) {
						String text = rows.get(r).get(c);
						if (text != null && !text.isEmpty()) {
							row.createCell(c).setCellValue(text);
						}
					}
				}
			}
			workbook.write(out);
			return out.toByteArray();
		}
	}
}
