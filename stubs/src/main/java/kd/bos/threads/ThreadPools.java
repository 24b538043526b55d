// Stand-in for the platform, written from this project's calls.
package kd.bos.threads;

import kd.bos.logging.LogFactory;

/** Runs the task at once, in the caller's thread and request context. */
public class ThreadPools {
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LogFactory.getLog(ThreadPools.class).error(name, e);
        }
    }
}
