// Stand-in for the host platform's permission service: the current user holds every permission (1 = granted).
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {

    public static int checkPermission(Long userId, String dimType, Long dimId, String appId, String entity, String permItemId) {
        return 1;
    }
}
