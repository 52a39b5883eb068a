// Stand-in for the host platform's AppCache: the app caches, global for the run, one per app.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
	private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

	private AppCache() {
	}

	public static IAppCache get(String appId) {
		Map<String, Object> values = CACHES.computeIfAbsent(appId, k -> new ConcurrentHashMap<>());
		return new IAppCache() {
			@Override
			public void put(String key, Object value) {
				values.put(key, value);
			}

			@Override
			public <T> T get(String key, Class<T> type) {
				return type.cast(values.get(key));
			}
		};
	}

	/** Empties every app cache, as a new run starts. */
	public static void clear() {
		CACHES.clear();
	}
}
