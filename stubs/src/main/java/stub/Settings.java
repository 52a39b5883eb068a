// Part of the host stand-in: settings such as the integration switches read by the vendor ApiConfigUtil; a setting
// that was never set is null.
package stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Settings {
	private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

	private Settings() {
	}

	public static String get(String key) {
		return VALUES.get(key);
	}

	public static void set(String key, String value) {
		if (value == null) {
			VALUES.remove(key);
		} else {
			VALUES.put(key, value);
		}
	}

	public static void clear() {
		VALUES.clear();
	}
}
