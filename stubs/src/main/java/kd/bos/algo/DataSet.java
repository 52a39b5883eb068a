// Stand-in for the host platform's DataSet: the flat rows of a query, read once through its cursor.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import stub.Query;

/**
 * Holds rows in memory, read through one cursor that iterator() shares. A second loop sees no
 * rows, while copy() starts a fresh cursor.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
	private final DynamicObjectCollection rows;
	private int cursor;

	public DataSet(DynamicObjectCollection rows) {
		this.rows = rows;
	}

	/** The rows, for the stand-in's ORM. */
	public DynamicObjectCollection rows() {
		return rows;
	}

	@Override
	public boolean hasNext() {
		return cursor < rows.size();
	}

	@Override
	public Row next() {
		return new Row(rows.get(cursor++));
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	public RowMeta getRowMeta() {
		return new RowMeta(rows.getDynamicObjectType().getProperties().stream().map(p -> p.getName()).toArray(String[]::new));
	}

	public DataSet copy() {
		return new DataSet(rows);
	}

	public GroupbyDataSet groupBy(String[] keys) {
		return new GroupbyDataSet(rows, keys);
	}

	public DataSet orderBy(String[] fields) {
		List<DynamicObject> sorted = new ArrayList<>(rows);
		Query.sortRows(sorted, String.join(",", fields));
		return new DataSet(new DynamicObjectCollection(rows.getDynamicObjectType(), null, sorted));
	}

	@Override
	public void close() {
		cursor = rows.size();
	}
}
