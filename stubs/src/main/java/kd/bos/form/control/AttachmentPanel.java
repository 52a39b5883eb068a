// Stand-in for the host platform's AttachmentPanel: the attachment control of a form. The user uploads files to it
// (the driver plays this through upload); its upload listeners are told. A form binds the attachments it shows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
	private final List<UploadListener> listeners = new ArrayList<>();
	private List<Map<String, Object>> bound = new ArrayList<>();

	public void addUploadListener(UploadListener listener) {
		listeners.add(listener);
	}

	/** The user uploads files, each given by its details (name, size, type, uid, url ...). */
	@SafeVarargs
	public final void upload(Map<String, Object>... files) {
		UploadEvent event = new UploadEvent(this, files);
		listeners.forEach(l -> l.upload(event));
	}

	/** Shows these attachments (each a map of its details) in the panel. */
	public void bindData(List<Map<String, Object>> attachments) {
		bound = attachments;
	}

	/** The attachments the panel shows. */
	public List<Map<String, Object>> getBoundData() {
		return bound;
	}
}
