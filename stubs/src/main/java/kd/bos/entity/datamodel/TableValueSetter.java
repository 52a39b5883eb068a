// Stand-in for the host platform's TableValueSetter: the values of new entry rows, by field and row index, that
// IDataModel.batchCreateNewEntryRow writes into the rows it creates.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
	private final List<Map<String, Object>> rows = new ArrayList<>();

	public TableValueSetter(String... fields) {
	}

	public void set(String key, Object value, int rowIndex) {
		while (rows.size() <= rowIndex) {
			rows.add(new LinkedHashMap<>());
		}
		rows.get(rowIndex).put(key, value);
	}

	/** The number of rows that have values. */
	public int getCount() {
		return rows.size();
	}

	/** The values of one row, by field key. */
	public Map<String, Object> getRow(int rowIndex) {
		return rows.get(rowIndex);
	}
}
