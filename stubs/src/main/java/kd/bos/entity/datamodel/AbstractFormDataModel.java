// Stand-in for the host platform's AbstractFormDataModel: the data of a form. A field is found on the header or on
// an entry; an entry field is read and written on a row (by default the entry's current row). A changed value
// raises propertyChanged (not while initializing, not when the value stays the same); new rows raise afterAddRow.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import stub.Values;

public abstract class AbstractFormDataModel implements IDataModel {
	/** Who is told of changes: the form runtime. */
	public interface Listener {
		void propertyChanged(PropertyChangedArgs e);

		void afterAddRow(AfterAddRowEventArgs e);
	}

	private final MainEntityType type;
	private final Listener listener;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private DynamicObject data;
	private int initializing;
	private boolean changed;

	protected AbstractFormDataModel(MainEntityType type, Listener listener) {
		this.type = type;
		this.listener = listener;
	}

	public void createNewData() {
		setData(new DynamicObject(type));
	}

	public void setData(DynamicObject data) {
		this.data = data;
		currentRows.clear();
		changed = false;
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	/** The entry (null for the header) that holds the field; for a field of a sub-entry, the sub-entry (whose rows are
	 * those of the current row of its parent entry). */
	private static String owner(DynamicObjectType owner, String key) {
		for (IDataEntityProperty p : owner.getProperties()) {
			if (p instanceof EntryProp) {
				DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
				if (rowType.getProperties().containsKey(key)) {
					return p.getName();
				}
				String inner = owner(rowType, key);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	@Override
	public IDataEntityProperty getProperty(String key) {
		IDataEntityProperty p = type.getProperty(key);
		String entry = p == null ? owner(type, key) : null;
		return entry == null ? p : ((EntryProp) getProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(key);
	}

	/** The object a field of the form is read from or written to: the header, or the entry row. */
	private DynamicObject target(String key, int rowIndex) {
		if (type.getProperty(key) != null || type.getProperties().containsKey(key)) {
			return data;
		}
		String entry = owner(type, key);
		if (entry == null) {
			return data;
		}
		int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
		DynamicObjectCollection rows = getEntryEntity(entry);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	@Override
	public Object getValue(String key) {
		return getValue(key, -1);
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		DynamicObject target = target(key, rowIndex);
		return target == null ? null : target.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, -1);
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		DynamicObject target = target(key, rowIndex);
		if (target == null) {
			return;
		}
		String name = key.endsWith("_id") && target.getDynamicObjectType().getProperty(key) == null ? key.substring(0, key.length() - 3) : key;
		Object old = target.get(name);
		target.set(key, value);
		Object now = target.get(name);
		if (same(old, now)) {
			return;
		}
		changed = true;
		if (initializing == 0) {
			int row = target == data ? -1
					: ((DynamicObject) target.getParent()).getDynamicObjectCollection(target.getDynamicObjectType().getName()).indexOf(target);
			listener.propertyChanged(new PropertyChangedArgs(target.getDynamicObjectType().getProperty(name),
					new ChangeData[] { new ChangeData(row, old, now) }));
		}
	}

	private static boolean same(Object a, Object b) {
		Object x = Values.plain(a);
		Object y = Values.plain(b);
		if (x == null || y == null) {
			return "".equals(x == null ? (y == null ? "" : y) : x);
		}
		return x instanceof BigDecimal && y instanceof BigDecimal ? ((BigDecimal) x).compareTo((BigDecimal) y) == 0 : x.equals(y);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		DynamicObject parent = target(entryKey, -1);
		return parent == null ? new DynamicObjectCollection() : parent.getDynamicObjectCollection(entryKey);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		int count = getEntryRowCount(entryKey);
		return count == 0 ? -1 : Math.min(currentRows.getOrDefault(entryKey, 0), count - 1);
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
		currentRows.put(entryKey, rowIndex);
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		return insertEntryRow(entryKey, getEntryRowCount(entryKey));
	}

	/** New rows at the end of the entry holding the given values; the values raise no propertyChanged, the rows one
	 * afterAddRow. */
	@Override
	public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int[] indexes = new int[values.getCount()];
		RowDataEntity[] added = new RowDataEntity[values.getCount()];
		for (int i = 0; i < values.getCount(); i++) {
			DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
			values.getRow(i).forEach(row::set);
			rows.add(row);
			row.set("seq", rows.size());
			indexes[i] = rows.size() - 1;
			added[i] = new RowDataEntity(indexes[i]);
		}
		if (added.length > 0) {
			changed = true;
			listener.afterAddRow(new AfterAddRowEventArgs((EntryProp) getProperty(entryKey), added));
		}
		return indexes;
	}

	@Override
	public int insertEntryRow(String entryKey, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int index = Math.max(0, Math.min(rowIndex, rows.size()));
		DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
		rows.add(index, row);
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
		currentRows.put(entryKey, index);
		changed = true;
		listener.afterAddRow(new AfterAddRowEventArgs((EntryProp) getProperty(entryKey), new RowDataEntity[] { new RowDataEntity(index) }));
		return index;
	}

	@Override
	public void deleteEntryRow(String entryKey, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.remove(rowIndex);
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
		changed = true;
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		changed = true;
	}

	@Override
	public void beginInit() {
		initializing++;
	}

	@Override
	public void endInit() {
		initializing--;
	}

	@Override
	public void setDataChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	public boolean getDataChanged() {
		return changed;
	}

	/** Loads the base data the rows refer to; the stand-in's rows load their references when read. */
	public void fillReferenceData(DynamicObject[] rows, DynamicObjectType type) {
	}

	/** The host keeps the model in its page cache; the stand-in keeps it in memory. */
	@Override
	public void updateCache() {
	}
}
