// Stand-in for the host platform's ServiceFactory: the platform services by their interface.
package kd.bos.service;

import kd.bos.permission.api.PermissionService;

public class ServiceFactory {
	private ServiceFactory() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		if (type == PermissionService.class) {
			return (T) (PermissionService) (appId, entity, op, user) -> null;
		}
		throw new IllegalArgumentException("No service " + type.getName());
	}
}
