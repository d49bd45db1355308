package kd.scmc.sm.business.helper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls the services of the supply chain base app (sbs), such as ReserveService.
 */
public class SbsServiceHelper {

    private static final String CLOUD_ID = "scmc";
    private static final String APP_ID = "sbs";

    /**
     * @return what the service method returns
     */
    public static Object invokeBizService(String serviceName, String methodName, Object... args) {
        return DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, serviceName, methodName, args);
    }
}
