// Stand-in for the host platform: loggers, backed by java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        final String name = cls.getName();
        final Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String msg) {
                logger.logp(Level.INFO, name, null, msg);
            }

            @Override
            public void error(String msg) {
                logger.logp(Level.SEVERE, name, null, msg);
            }
        };
    }
}
