/*
 * Stand-in of the host platform's transactions: a handle with no rollback.
 */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
