// Stand-in for the host platform's Html: a control that shows HTML content.
package kd.bos.form.control;

public class Html extends Control {
	private String content;

	public void setConent(String content) {
		this.content = content;
	}

	/** The content the control shows. */
	public String getConent() {
		return content;
	}
}
