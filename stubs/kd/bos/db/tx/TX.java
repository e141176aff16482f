/*
 * Stand-in for the platform's transactions: the outermost required() snapshots the store; a
 * transaction marked for rollback restores it when the outermost handle closes.
 */
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public final class TX {

    static int depth;
    static Object snapshot;
    static boolean rollback;

    private TX() {
    }

    public static synchronized TXHandle required(String key) {
        if (depth++ == 0) {
            snapshot = DataStore.snapshot();
            rollback = false;
        }
        return new TXHandle();
    }
}
