// Part of the host stand-in: replaces the platform's file service: files by url, kept for the run. Exports put their
// workbook here; an upload names the url of a file put here.
package stub;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Files {
	private static final Map<String, byte[]> FILES = new LinkedHashMap<>();

	private Files() {
	}

	/** Keeps a file; returns its url. */
	public static String put(String name, byte[] content) {
		String url = "tempfile/" + name;
		FILES.put(url, content);
		return url;
	}

	/** The file at the url, or null. */
	public static byte[] get(String url) {
		return FILES.get(url);
	}

	public static void clear() {
		FILES.clear();
	}
}
