// Stand-in for the host platform: calls a service of another app.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.sbs.ReserveService;

public class DispatchServiceHelper {

    /** Services by app id, then by service name. */
    private static final Map<String, Map<String, Object>> SERVICES = new HashMap<>();

    static {
        SERVICES.computeIfAbsent("sbs", k -> new HashMap<>()).put("ReserveService", new ReserveService());
    }

    /** Calls the public method of that name and argument count on the app's service. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        // This stub ignores the cloud id and finds services only among those registered above,
        // while the platform dispatches the call to the service of the named cloud and app.
        Object service = SERVICES.getOrDefault(appId, new HashMap<>()).get(serviceName);
        if (service == null) {
            throw new KDBizException("No service " + serviceName + " in app " + appId + ".");
        }
        int argCount = args == null ? 0 : args.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == argCount) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDBizException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException("No method " + methodName + " in service " + serviceName + ".");
    }
}
