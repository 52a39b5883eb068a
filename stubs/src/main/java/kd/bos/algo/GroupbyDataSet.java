// Stand-in for the host platform's GroupbyDataSet: groups rows by key columns and aggregates columns per group.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import stub.Query;
import stub.Values;

/**
 * Groups rows by key values in first-seen order. sum counts a null as zero, and min keeps the
 * smallest non-null value, giving null only when every value of the group is null.
 */
public class GroupbyDataSet {
	private final DynamicObjectCollection rows;
	private final String[] keys;
	private final Map<String, String> aggregates = new LinkedHashMap<>();

	GroupbyDataSet(DynamicObjectCollection rows, String[] keys) {
		this.rows = rows;
		this.keys = keys;
	}

	public GroupbyDataSet sum(String column) {
		aggregates.put(column, "sum");
		return this;
	}

	public GroupbyDataSet min(String column) {
		aggregates.put(column, "min");
		return this;
	}

	public DataSet finish() {
		List<String> columns = new ArrayList<>(List.of(keys));
		columns.addAll(aggregates.keySet());
		DynamicObjectType type = Query.rowType("group", columns);
		Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
		for (DynamicObject row : rows) {
			List<Object> key = new ArrayList<>();
			for (String k : keys) {
				key.add(row.get(k));
			}
			DynamicObject group = groups.get(key);
			boolean first = group == null;
			if (first) {
				group = new DynamicObject(type);
				for (String k : keys) {
					group.set(k, row.get(k));
				}
				groups.put(key, group);
			}
			for (Map.Entry<String, String> agg : aggregates.entrySet()) {
				BigDecimal v = Values.decimal(row.get(agg.getKey()));
				BigDecimal old = Values.decimal(group.get(agg.getKey()));
				if ("sum".equals(agg.getValue())) {
					v = (old == null ? BigDecimal.ZERO : old).add(v == null ? BigDecimal.ZERO : v);
				} else if (!first && (v == null || old != null && old.compareTo(v) <= 0)) {
					v = old;
				}
				group.set(agg.getKey(), v);
			}
		}
		return new DataSet(new DynamicObjectCollection(type, null, new ArrayList<>(groups.values())));
	}
}
