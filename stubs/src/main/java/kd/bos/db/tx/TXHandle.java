// Stand-in for the platform, written from this project's calls.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.DataStore;

/** A transaction over the stand-in's store: a rollback marked on it undoes the changes made inside. */
public class TXHandle implements AutoCloseable {
    private static final List<Runnable> AFTER_END = new ArrayList<>();
    private boolean rollback;

    TXHandle() {
        DataStore.begin();
    }

    /** Runs the task when the outermost open transaction ends, committed or not; at once outside one. */
    public static void afterEnd(Runnable task) {
        synchronized (TXHandle.class) {
            if (DataStore.inTransaction()) {
                AFTER_END.add(task);
                return;
            }
        }
        task.run();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        List<Runnable> tasks = new ArrayList<>();
        synchronized (TXHandle.class) {
            DataStore.end(rollback);
            if (!DataStore.inTransaction()) {
                tasks.addAll(AFTER_END);
                AFTER_END.clear();
            }
        }
        tasks.forEach(Runnable::run);
    }
}
