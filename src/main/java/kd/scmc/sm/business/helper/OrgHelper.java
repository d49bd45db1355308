package kd.scmc.sm.business.helper;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Org related checks of the sales app.
 */
public class OrgHelper {

    /**
     * @return 1 when the user holds the permission item on the form in the org, else 0
     */
    public static int checkPermission(long userId, Long orgId, String appId, String formId, String permItemId) {
        return PermissionServiceHelper.checkFunctionPermission(userId, orgId, appId, formId, permItemId);
    }
}
