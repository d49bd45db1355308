// Stand-in for the host platform: looks up host services by interface.
package kd.bos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {

    private static final MemoryLogService LOG_SERVICE = new MemoryLogService();

    /** The service implementing the interface; the log service is the only one. */
    public static <T> T getService(Class<T> type) {
        return type.cast(LOG_SERVICE);
    }

    /** A log service that keeps every entry it is given. */
    public static class MemoryLogService implements ILogService {

        private final List<AppLogInfo> logs = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void addBatchLog(List<AppLogInfo> batch) {
            logs.addAll(batch);
        }

        /** The entries written so far (for tests and the example to read back). */
        public List<AppLogInfo> getLogs() {
            return new ArrayList<>(logs);
        }
    }
}
