package kd.scmc.sm.business.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Parameters of the sales app.
 */
public class AppParameterHelper {

    /**
     * @return the value of the sales app's parameter for the org, or null when it is not set
     */
    public static Object getSmAppParameter(Long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter("sm", orgId, key);
    }
}
