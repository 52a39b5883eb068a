// Stand-in for the host platform's EntryGrid: the grid of an entry. The user's selection reaches the plug-ins with each
// action; a plug-in's selectRows moves the entry's current row and changes what the user sees selected, which is the
// user's selection from the next action on (stub.FormView counts the actions). A row the user adds is selected;
// selected rows that leave the entry leave the selection.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import stub.FormView;

public class EntryGrid extends Control {
	/** The rows the user has selected. */
	private List<DynamicObject> selected = new ArrayList<>();
	/** The rows a plug-in selected, as the user sees them, and the action it selected them in. */
	private List<DynamicObject> shown;
	private int shownIn;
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
		pick(rows);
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
		pick(row);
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
		List<DynamicObject> rows = clearOthers ? new ArrayList<>() : new ArrayList<>(seen());
		rows.addAll(rows(row));
		show(rows, row);
	}

	public void selectRows(int[] rows, int focusRow) {
		show(rows(rows), focusRow);
	}

	/** The user's selection, as it came with the action. */
	public int[] getSelectRows() {
		seen();
		List<DynamicObject> entry = getModel().getEntryEntity(getKey());
		return selected.stream().mapToInt(entry::indexOf).filter(i -> i >= 0).distinct().sorted().toArray();
	}

	/** What the user sees selected; what a plug-in selected in an earlier action is the user's selection by now. */
	private List<DynamicObject> seen() {
		if (shown != null && shownIn != FormView.action()) {
			selected = shown;
			shown = null;
		}
		return shown == null ? selected : shown;
	}

	/** A plug-in selects rows. */
	private void show(List<DynamicObject> rows, int focusRow) {
		seen();
		shown = rows;
		shownIn = FormView.action();
		getModel().setEntryCurrentRowIndex(getKey(), focusRow);
	}

	/** The user selects rows (the first gets the focus). */
	private void pick(int... rows) {
		selected = rows(rows);
		shown = null;
		getModel().setEntryCurrentRowIndex(getKey(), rows.length == 0 ? -1 : rows[0]);
	}

	/** The entry's rows at these indexes. */
	private List<DynamicObject> rows(int... indexes) {
		List<DynamicObject> entry = getModel().getEntryEntity(getKey());
		List<DynamicObject> rows = new ArrayList<>();
		for (int i : indexes) {
			if (i >= 0 && i < entry.size()) {
				rows.add(entry.get(i));
			}
		}
		return rows;
	}
}
