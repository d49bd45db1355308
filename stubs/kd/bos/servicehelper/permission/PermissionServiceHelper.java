// Stand-in for the host platform: function permissions, read from the perm_userperm records.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** 1 when the user holds the permission item on the entity of the app in the org, else 0. */
    public static int checkFunctionPermission(long userId, Long orgId, String appId, String entity, String permItem) {
        QFilter filter = new QFilter("user", "=", userId)
                .and(new QFilter("org", "=", orgId))
                .and(new QFilter("app", "=", appId))
                .and(new QFilter("entity", "=", entity))
                .and(new QFilter("permitem", "=", permItem));
        return QueryServiceHelper.exists("perm_userperm", filter.toArray()) ? 1 : 0;
    }
}
