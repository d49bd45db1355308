// Stand-in for the host platform: app parameters, read from the bos_appparam records.
package kd.bos.servicehelper.parameter;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {

    /** The value of the app's parameter for the org (a null org means an app-wide parameter), or null. */
    public static Object getAppParameter(String appId, Long orgId, String key) {
        DynamicObject[] params = BusinessDataServiceHelper.load("bos_appparam", "id,app,org,key,value",
                new QFilter("app", "=", appId).and(new QFilter("key", "=", key)).toArray());
        for (DynamicObject param : params) {
            // The org is compared here, since an app-wide parameter has no org.
            DynamicObject org = param.getDynamicObject("org");
            if (Objects.equals(org == null ? null : org.getPkValue(), orgId)) {
                return param.get("value");
            }
        }
        return null;
    }
}
