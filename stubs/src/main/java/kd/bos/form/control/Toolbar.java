// Stand-in for the host platform's Toolbar: a toolbar of a form (metadata control type "toolbar"). Its upload item
// takes files from the user (the driver plays this through upload); its upload listeners are told with the item key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import stub.FormView;

public class Toolbar extends Control {
	private final List<UploadListener> listeners = new ArrayList<>();

	/** Listens to the toolbar's items; the runtime tells every plug-in of the form of item clicks. */
	public void addItemClickListener(Object listener) {
	}

	public void addUploadListener(UploadListener listener) {
		listeners.add(listener);
	}

	/** The user uploads files (their urls) through the item. */
	public void upload(String itemKey, Object... urls) {
		UploadEvent event = new UploadEvent(this, urls);
		event.setCallbackKey(itemKey);
		FormView.act(() -> listeners.forEach(l -> l.upload(event)));
	}
}
