// Stand-in for the host platform's ExcelReader: reads the first sheet of an .xlsx workbook row by row into a
// SheetHandler (cell texts by column index; empty cells left out).
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReader {
	public void read(InputStream in, SheetHandler handler) throws IOException {
		DataFormatter formatter = new DataFormatter();
		try (XSSFWorkbook workbook = new XSSFWorkbook(in)) {
			Sheet sheet = workbook.getSheetAt(0);
			for (Row row : sheet) {
				Map<Integer, String> data = new LinkedHashMap<>();
				for (Cell cell : row) {
					String text = formatter.formatCellValue(cell);
					if (!text.isEmpty()) {
						data.put(cell.getColumnIndex(), text);
					}
				}
				handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
			}
		}
	}
}
