// Stand-in for the host platform's permission service: the current user holds every permission (1 = granted) on every
// org in the store.
package kd.bos.servicehelper.permission;

import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static int checkPermission(Long userId, String dimType, Long dimId, String appId, String entity, String permItemId) {
        return 1;
    }

    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItemId) {
        return QueryServiceHelper.exists("bos_org", orgId) ? 1 : 0;
    }
}
