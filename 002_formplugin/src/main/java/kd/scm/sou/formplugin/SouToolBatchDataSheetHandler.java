/*
 * Collects each parsed spreadsheet row under its row number, as a map of column index to cell
 * text, for callers to read through getRows.
 */
package kd.scm.sou.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.impt.SheetHandler;

/**
 *<p>竞价寻源批量引入表格解析器</p>
 */
class SouToolBatchDataSheetHandler extends SheetHandler {

    /**
     * 行内容
     */
    private Map<Integer, Map<Integer, String>> rows = new HashMap<>();

    public Map<Integer, Map<Integer, String>> getRows() {
        return rows;
    }

    public void setRows(Map<Integer, Map<Integer, String>> rows) {
        this.rows = rows;
    }

    public SouToolBatchDataSheetHandler() {
        super();
    }

    @Override
    public void handleRow(ParsedRow row) {
        // A later row with the same row number replaces the earlier one.
        this.rows.put(row.getRowNum(), row.getData());
    }
}
