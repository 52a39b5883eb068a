// Stand-in for the vendor SCM library's PdsNoticeTplUtil: reads the placeholders of a notice template.
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdsNoticeTplUtil {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}$]+)\\$[^}]*\\}");

	private PdsNoticeTplUtil() {
	}

	/** The entities the template's placeholders ({entity$field}) name, in order of first use. */
	public static Set<String> getEntityKeySetByTpl(String template) {
		Set<String> keys = new LinkedHashSet<>();
		Matcher m = PLACEHOLDER.matcher(template == null ? "" : template);
		while (m.find()) {
			keys.add(m.group(1));
		}
		return keys;
	}
}
