// Stand-in for the host platform's Row: one row of a DataSet, read by column name.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
	private final DynamicObject values;

	public Row(DynamicObject values) {
		this.values = values;
	}

	public Object get(String column) {
		return values.get(column);
	}

	public String getString(String column) {
		return values.getString(column);
	}

	public Long getLong(String column) {
		return values.get(column) == null ? null : values.getLong(column);
	}

	public BigDecimal getBigDecimal(String column) {
		return values.get(column) == null ? null : values.getBigDecimal(column);
	}

	public Boolean getBoolean(String column) {
		return values.getBoolean(column);
	}
}
