package kd.scmc.sm.business.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Lot settings.
 */
public class LotHelper {

    /**
     * @return whether lots are kept as master files (app-wide base data parameter
     *         "uselotmainfile"); false when the parameter is not set
     */
    public static boolean isUseLotMainFile() {
        Object value = SystemParamServiceHelper.getAppParameter("bd", null, "uselotmainfile");
        return Boolean.TRUE.equals(value);
    }
}
