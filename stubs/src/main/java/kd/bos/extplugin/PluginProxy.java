// Stand-in for the host platform's PluginProxy: runs an extension point. The extension implementations are the ones
// registered for the interface through java.util.ServiceLoader (META-INF/services); without any, the default runs.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.function.Predicate;

public class PluginProxy<T> {
	private final T defaultPlugin;
	private final List<T> extensions = new ArrayList<>();

	private PluginProxy(T defaultPlugin, List<T> extensions) {
		this.defaultPlugin = defaultPlugin;
		this.extensions.addAll(extensions);
	}

	/** filter, when not null, keeps only the extensions it accepts. */
	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Predicate<T> filter) {
		List<T> found = new ArrayList<>();
		for (T ext : ServiceLoader.load(type)) {
			if (filter == null || filter.test(ext)) {
				found.add(ext);
			}
		}
		return new PluginProxy<>(defaultPlugin, found);
	}

	/** Calls every extension, or the default when there is none; returns the results in that order. */
	public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
		List<R> results = new ArrayList<>();
		if (extensions.isEmpty()) {
			results.add(call.apply(defaultPlugin));
		} else {
			for (T ext : extensions) {
				results.add(call.apply(ext));
			}
		}
		return results;
	}

	/** Calls every extension in place of the default, or the default when there is none; the results in that order. */
	public <R> List<R> callReplace(Function<T, R> call) {
		return callReplaceIfPresent(call);
	}
}
