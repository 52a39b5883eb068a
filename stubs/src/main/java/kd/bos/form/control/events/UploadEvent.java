// Stand-in for the host platform's UploadEvent: files uploaded to (or removed from) a control; each url is a map of
// the file's details (name, size, type, uid, url of its temporary copy, lastModified, status).
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
	private final Object[] urls;

	public UploadEvent(Object source, Object[] urls) {
		super(source);
		this.urls = urls;
	}

	private String callbackKey;

	/** The key of the item the files came through. */
	public String getCallbackKey() {
		return callbackKey;
	}

	public void setCallbackKey(String callbackKey) {
		this.callbackKey = callbackKey;
	}

	public Object[] getUrls() {
		return urls;
	}
}
