/*
 * Stand-in for the platform's transaction handle (see TX).
 */
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        TX.rollback = true;
    }

    @Override
    public void close() {
        synchronized (TX.class) {
            if (--TX.depth == 0 && TX.rollback) {
                DataStore.restore(TX.snapshot);
            }
        }
    }
}
