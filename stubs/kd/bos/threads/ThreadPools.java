/*
 * Stand-in for the platform's thread pools: the task runs at once; an exception in it is logged,
 * not thrown.
 */
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    private ThreadPools() {
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error(e);
        }
    }
}
