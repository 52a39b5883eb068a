// Stand-in for the vendor SCM library's ApiConfigUtil: the integration switches. They are settings (stub.Settings,
// value "true" = on) and are off unless set.
package kd.scm.common.util;

import stub.Settings;

public class ApiConfigUtil {
	public static final String EAS = "api.eas";
	public static final String CQ_SCM = "api.cqscm";
	public static final String XK_SCM = "api.xkscm";
	public static final String OLD_MSG = "api.oldmsg";

	private ApiConfigUtil() {
	}

	private static boolean on(String key) {
		return "true".equals(Settings.get(key));
	}

	public static boolean hasEASConfig() {
		return on(EAS);
	}

	public static boolean hasCQScmConfig() {
		return on(CQ_SCM);
	}

	public static boolean hasXKScmConfig() {
		return on(XK_SCM);
	}

	public static boolean hasOldMsgConfig() {
		return on(OLD_MSG);
	}
}
