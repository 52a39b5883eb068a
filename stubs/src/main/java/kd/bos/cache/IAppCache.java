// Stand-in for the host platform's IAppCache: values shared by every page of an app.
package kd.bos.cache;

public interface IAppCache {
	void put(String key, Object value);

	<T> T get(String key, Class<T> type);
}
