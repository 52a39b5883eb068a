// Stand-in for the host platform's LocaleString: a text in the current locale (one locale only here).
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {
	private String value;

	public LocaleString(String value) {
		this.value = value;
	}

	public String getLocaleValue() {
		return value;
	}

	/** The text in Chinese (the one locale here). */
	public String getLocaleValue_zh_CN() {
		return value;
	}

	@Override
	public String toString() {
		return value == null ? "" : value;
	}
}
