/*
 * Checks ServiceFactory's lookup: a name and the implementing class give one shared instance, an
 * alias added with setServiceMap resolves to the class it names and follows a later remapping, and
 * a type with no implementation fails with a RuntimeException whose message names that type.
 */
package kd.taxc.til.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.taxc.til.formplugin.upgrade.IntransferOutBillUpgradeService;
import kd.taxc.til.formplugin.upgrade.TransferOutUpgradePlugin;

class ServiceFactoryTest {

    @Test
    void namesResolveToOneSharedInstanceAndUnknownNamesFail() {
        Object service = ServiceFactory.getService("IntransferOutBillUpgradeService");
        assertTrue(service instanceof IntransferOutBillUpgradeService);
        // The class lookup must return the very object the name lookup gave, so both routes share
        // one cached instance.
        assertSame(service, ServiceFactory.getService(IntransferOutBillUpgradeService.class));

        ServiceFactory.setServiceMap("AliasService", IntransferOutBillUpgradeService.class.getName());
        assertSame(service, ServiceFactory.getService("AliasService"));
        // Registering the same alias again with another class name replaces the mapping, so this
        // lookup yields a TransferOutUpgradePlugin, not the earlier shared instance.
        ServiceFactory.setServiceMap("AliasService", TransferOutUpgradePlugin.class.getName());
        assertTrue(ServiceFactory.getService("AliasService") instanceof TransferOutUpgradePlugin);

        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService(IUpgradeService.class));
        assertEquals("IUpgradeService对应的服务实现在local: til未找到", e.getMessage());
    }
}
