/*
 * Maps a service name to an implementation class name through a fixed table and returns that
 * class's singleton instance from TypesContainer; unknown names throw a RuntimeException with a
 * localized message.
 */
package kd.scm.sou.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    /**
     * Keys are simple names only, so two classes sharing a simple name in different packages would
     * resolve to one entry.
     */
    private static Map<String, String> serviceMap = new HashMap<String, String>();

    static {
        serviceMap.put("ISouPmOrdersWraper","kd.scm.sou.service.SouPmOrdersWraper");
        serviceMap.put("SouMultiCurrUpgradePlugin", "kd.scm.sou.opplugin.SouMultiCurrUpgradePlugin");
        serviceMap.put("SouInvalidNumUpgradePlugin", "kd.scm.sou.opplugin.SouInvalidNumUpgradePlugin");
        serviceMap.put("SouInquiryMaterialUpgradePlugin", "kd.scm.sou.opplugin.SouInquiryMaterialUpgradePlugin");
        serviceMap.put("SouQuoteBillTypeParamUpgrade", "kd.scm.sou.service.SouQuoteBillTypeParamUpgrade");
    }

	@SuppressWarnings("unchecked")
    public static <T> T getService(final Class<T> clazz) {
        // The lookup key is the simple name, for example ISouPmOrdersWraper, and the cast is
        // unchecked, so a type mismatch surfaces only where the caller uses the result.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(final String serviceName) {
        final String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "scm-sou-servicehelper", new Object[0]), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
