// Stand-in for the host platform: transactions over the in-memory store.
package kd.bos.db.tx;

public class TX {

    /** Joins the open transaction, or opens one. */
    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
