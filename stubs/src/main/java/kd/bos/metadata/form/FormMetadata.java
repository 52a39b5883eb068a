// Stand-in for the host platform's FormMetadata: the layout metadata of a form.
package kd.bos.metadata.form;

public class FormMetadata {
	private final String id;

	public FormMetadata(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
