// Stand-in for the host platform's DispatchServiceHelper: calls a service of another app; the call goes to the
// handler registered in stub.Services under "app.service.method" (unknown -> KDBizException).
package kd.bos.servicehelper;

import stub.Services;

public class DispatchServiceHelper {
	private DispatchServiceHelper() {
	}

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... args) {
		return Services.invoke(appId + "." + serviceName + "." + methodName, args);
	}
}
