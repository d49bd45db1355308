// Stand-in for the host platform: app metadata, read from the bos_app records.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {

    /** The app of that number (its id as text), or null when there is no such app. */
    public static AppInfo getAppInfo(String number) {
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache("bos_app",
                new QFilter("number", "=", number).toArray());
        if (app == null) {
            return null;
        }
        return new AppInfo(String.valueOf(app.getPkValue()));
    }
}
