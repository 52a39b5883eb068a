// Stand-in for the host platform's EntryGrid: the grid of an entry; selecting rows moves the entry's current row.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
	private final Set<Integer> selected = new TreeSet<>();
	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
	private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
	private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
	private final Map<String, Object> columnProperties = new HashMap<>();

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public void addSelectRowsListener(SelectRowsEventListener listener) {
		selectRowsListeners.add(listener);
	}

	/** The user selects these rows (the first gets the focus): the select-rows listeners hear the change. */
	public void userSelectRows(int... rows) {
		selectRows(rows, rows.length == 0 ? -1 : rows[0]);
		SelectRowsEvent event = new SelectRowsEvent(this);
		selectRowsListeners.forEach(l -> l.selectRowsChange(event));
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperListeners.add(listener);
	}

	public String getEntryKey() {
		return getKey();
	}

	public IDataModel getModel() {
		return getView().getModel();
	}

	public void selectRows(int row) {
		selectRows(row, true);
	}

	public void setColumnProperty(String column, String property, Object value) {
		columnProperties.put(column + "." + property, value);
	}

	/** A property of a column as set (e.g. "supprice1.header"). */
	public Object columnProperty(String columnProperty) {
		return columnProperties.get(columnProperty);
	}

	/** The user clicks a row: it is selected and the row click listeners are told. */
	public void rowClick(int row) {
		selectRows(row, true);
		RowClickEvent event = new RowClickEvent(this);
		rowClickListeners.forEach(l -> l.entryRowClick(event));
	}

	/** The user clicks the link of a field on a row. */
	public void hyperLinkClick(String field, int row) {
		getView().getModel().setEntryCurrentRowIndex(getKey(), row);
		HyperLinkClickEvent event = new HyperLinkClickEvent(this, field, row);
		hyperListeners.forEach(l -> l.hyperLinkClick(event));
	}

	public void selectRows(int row, boolean clearOthers) {
		if (clearOthers) {
			selected.clear();
		}
		selected.add(row);
		getView().getModel().setEntryCurrentRowIndex(getKey(), row);
	}

	public void selectRows(int[] rows, int focusRow) {
		selected.clear();
		for (int row : rows) {
			selected.add(row);
		}
		getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
	}

	public int[] getSelectRows() {
		return selected.stream().mapToInt(Integer::intValue).toArray();
	}
}
