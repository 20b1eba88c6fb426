/*
 * Stand-in of the host platform's transaction handle: there is no rollback, so marking one does nothing.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
