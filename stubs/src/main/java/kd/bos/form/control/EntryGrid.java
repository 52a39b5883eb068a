// Stand-in for the host platform's EntryGrid: the grid of an entry; selecting rows moves the entry's current row.
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

public class EntryGrid extends Control {
	private final Set<Integer> selected = new TreeSet<>();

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
