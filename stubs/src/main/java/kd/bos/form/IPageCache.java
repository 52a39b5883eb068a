// Stand-in for the host platform's IPageCache: string values kept per page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
	String get(String key);

	void put(String key, String value);

	void remove(String key);

	/** Puts every value of the map. */
	void put(Map<String, String> values);

	/** Every value kept, by key. */
	Map<String, String> getAll();
}
