// Stand-in for the host platform's RichTextEditor: the rich text control of a form; its text is what the user sees
// and edits, apart from the form's data.
package kd.bos.form.control;

public class RichTextEditor extends Control {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
