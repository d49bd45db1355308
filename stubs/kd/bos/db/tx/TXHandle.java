// Stand-in for the host platform: a transaction handle. The outermost handle takes a snapshot of
// the in-memory store and, when any handle was marked for rollback, puts it back on close.
package kd.bos.db.tx;

import kd.bos.dataentity.entity.MemoryStore;

public class TXHandle implements AutoCloseable {

    private static int depth;
    private static Object snapshot;
    private static boolean rollback;

    TXHandle() {
        synchronized (TXHandle.class) {
            if (depth++ == 0) {
                snapshot = MemoryStore.snapshot();
                rollback = false;
            }
        }
    }

    public void markRollback() {
        synchronized (TXHandle.class) {
            rollback = true;
        }
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            if (--depth == 0) {
                if (rollback) {
                    MemoryStore.restore(snapshot);
                }
                snapshot = null;
            }
        }
    }
}
