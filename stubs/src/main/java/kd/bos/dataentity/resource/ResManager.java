// Stand-in for the host platform's ResManager: returns the default text of a resource key (no translations),
// formatted with its arguments when any are given.
package kd.bos.dataentity.resource;

public class ResManager {
	private ResManager() {
	}

	public static String loadKDString(String text, String key, String resource) {
		return text;
	}

	public static String loadKDString(String text, String key, String resource, Object... args) {
		if (args == null || args.length == 0) {
			return text;
		}
		return String.format(text, args);
	}
}
