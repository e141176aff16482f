/*
 * Stand-in for the platform's log factory: java.util.logging underneath, info as FINE (hidden by
 * default), errors as SEVERE. "{}" placeholders take the arguments in order.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                logger.log(Level.FINE, () -> fill(format, args));
            }

            @Override
            public void error(String format, Object... args) {
                logger.log(Level.SEVERE, () -> fill(format, args));
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        };
    }

    private static String fill(String format, Object... args) {
        String text = format;
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at < 0) {
                break;
            }
            text = text.substring(0, at) + arg + text.substring(at + 2);
        }
        return text;
    }
}
