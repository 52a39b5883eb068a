// Stand-in for the host platform's MutexHelper: network locks on a bill for an operation, kept in memory for the
// run; a lock someone holds refuses the next request.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

public class MutexHelper {
	private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

	private MutexHelper() {
	}

	/** Takes the lock of the bill for the operation; false, with the reason in msg, when it is held. */
	public static boolean require(String entityKey, Object pk, String operationKey, boolean isStrict, StringBuilder msg) {
		String holder = LOCKS.putIfAbsent(key(entityKey, operationKey, pk), RequestContext.get().getUserId());
		if (holder != null) {
			msg.append(ResManager.loadKDString("数据已被锁定，请稍后再试。", "MutexHelper_0", "bos-form-business"));
			return false;
		}
		return true;
	}

	public static boolean require(String entityKey, Object pk, String operationKey, StringBuilder msg) {
		return require(entityKey, pk, operationKey, true, msg);
	}

	public static void release(String entityKey, String operationKey, String pk) {
		LOCKS.remove(key(entityKey, operationKey, pk));
	}

	/** Drops every lock, as a new run starts. */
	public static void clear() {
		LOCKS.clear();
	}

	private static String key(String entityKey, String operationKey, Object pk) {
		return entityKey + "/" + operationKey + "/" + pk;
	}
}
