// Stand-in for the host platform's Label: a text shown on a form (metadata control type "label").
package kd.bos.form.control;

public class Label extends Control {
	private String text;

	public void setText(String text) {
		this.text = text;
	}

	/** The text shown. */
	public String getText() {
		return text;
	}
}
