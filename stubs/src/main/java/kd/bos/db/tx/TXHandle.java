// Stand-in for the platform, written from this project's calls.
package kd.bos.db.tx;

import kd.bos.host.DataStore;

/** A transaction over the stand-in's store: a rollback marked on it undoes the changes made inside. */
public class TXHandle implements AutoCloseable {
    private boolean rollback;

    TXHandle() {
        DataStore.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DataStore.end(rollback);
    }
}
