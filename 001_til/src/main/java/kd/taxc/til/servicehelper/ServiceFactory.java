/*
 * Maps service names to class names in a shared static map and returns the singleton instance
 * TypesContainer holds for the matched class.
 */
package kd.taxc.til.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;

public class ServiceFactory {
    /**
     * Concurrent so runtime registrations can run alongside lookups.
     */
    private static Map<String, String> serviceMap = new ConcurrentHashMap<>();

    static {
        serviceMap.put("IntransferOutBillUpgradeService", "kd.taxc.til.formplugin.upgrade.IntransferOutBillUpgradeService");
        serviceMap.put("NcpEntryUpgradePlugin", "kd.taxc.til.formplugin.upgrade.NcpEntryUpgradePlugin");
    }

    public static Object getService(String serviceName) {
        String service = serviceMap.get(serviceName);
        // Unknown names fail fast, naming the service, cluster and app.
        if (service == null) {
            String appName = Instance.getAppName();
            String clusterName = Instance.getClusterName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s: %3$s未找到", "ServiceFactory_0", "taxc-tctb-formplugin", new Object[0]), serviceName, clusterName, appName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(service);
    }

    public static <T> T getService(Class<T> type) {
        // Keys on the simple name only, so the package is ignored; the cast is unchecked.
        return (T) getService(type.getSimpleName());
    }

    public static void setServiceMap(String type, String ifImpl) {
        // Replaces any existing mapping for that name.
        serviceMap.put(type, ifImpl);
    }

}
