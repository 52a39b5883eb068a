// Stand-in for the host platform's TypesContainer: creates instances by reflection, one shared instance per class name.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
	private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

	private TypesContainer() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T getOrRegisterSingletonInstance(String className) {
		return (T) SINGLETONS.computeIfAbsent(className, name -> {
			try {
				return createInstance(Class.forName(name));
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		});
	}

	public static <T> T createInstance(Class<T> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
