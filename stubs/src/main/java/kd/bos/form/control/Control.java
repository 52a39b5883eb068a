// Stand-in for the host platform's Control: a control of a form, known by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
	private String key;
	private IFormView view;

	public String getKey() {
		return key;
	}

	public IFormView getView() {
		return view;
	}

	/** Binds the control to its form, as the host does when it builds the form. */
	public void bind(String key, IFormView view) {
		this.key = key;
		this.view = view;
	}
}
