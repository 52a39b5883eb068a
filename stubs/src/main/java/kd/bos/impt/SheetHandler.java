// Stand-in for the host platform's SheetHandler: told of each row an ExcelReader reads.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
	/** A row of the sheet: its number (from 0) and its cell texts by column index. */
	public static class ParsedRow {
		private final int rowNum;
		private final Map<Integer, String> data;

		public ParsedRow(int rowNum, Map<Integer, String> data) {
			this.rowNum = rowNum;
			this.data = data;
		}

		public int getRowNum() {
			return rowNum;
		}

		public Map<Integer, String> getData() {
			return data;
		}
	}

	public abstract void handleRow(ParsedRow row);
}
