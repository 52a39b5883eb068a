// Stand-in for the host platform's BasedataEdit: the picker (F7) control of a basedata field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
	private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
	private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();
	private int row = -1;

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		listeners.add(listener);
	}

	public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
		return listeners;
	}

	public void addAfterF7SelectListener(AfterF7SelectListener listener) {
		afterListeners.add(listener);
	}

	public List<AfterF7SelectListener> getAfterF7SelectListeners() {
		return afterListeners;
	}

	/** The field's control on one entry row (IFormView.getFlexControl); the field's listeners serve it. */
	public BasedataEdit onRow(int row) {
		BasedataEdit flex = new BasedataEdit();
		flex.bind(getKey(), getView());
		flex.row = row;
		return flex;
	}

	/** A click on the field opens its picker. */
	public void click() {
		((stub.FormView) getView()).showPicker(getKey(), row);
	}
}
