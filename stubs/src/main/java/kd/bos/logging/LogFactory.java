// Stand-in for the platform, written from this project's calls.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        final Logger logger = Logger.getLogger(name);
        return new Log() {
            public void info(String msg) {
                // Logged at FINE, which java.util.logging hides by default, where the platform's
                // info logs at info level.
                logger.fine(msg);
            }

            public void info(String msg, Object... args) {
                logger.fine(msg);
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }

            public void error(String msg, Object... args) {
                logger.severe(msg);
            }
        };
    }
}
