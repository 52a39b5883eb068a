// Stand-in for the host platform's DynamicObjectCollection: the rows of an entry, or the rows of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private DynamicObjectType type;
	private Object parent;
	/** The ids of the stored rows that a load with conditions on this entry left out: a save keeps them. */
	private final Set<Long> leftOut = new HashSet<>();

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent, List<DynamicObject> rows) {
		this(type, parent);
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public Set<Long> getLeftOut() {
		return leftOut;
	}

	/** Adds a new row of the entry's type, with its parent and its sequence number. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		adopt(row);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		adopt(row);
		super.add(index, row);
	}

	private void adopt(DynamicObject row) {
		if (parent instanceof DynamicObject) {
			row.setParent(parent);
			if (row.getDynamicObjectType().getProperty("seq") != null && row.getInt("seq") == 0) {
				row.set("seq", size() + 1);
			}
		}
	}
}
