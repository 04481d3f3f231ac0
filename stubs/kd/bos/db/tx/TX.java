// Stand-in for the host platform's transactions: thread-bound handles that undo store writes on rollback.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Joins the current transaction, or starts one. */
    public static TXHandle required() {
        return open(OPEN.get().peek());
    }

    /** Always starts a transaction of its own. */
    public static TXHandle requiresNew() {
        return open(null);
    }

    private static TXHandle open(TXHandle parent) {
        TXHandle handle = new TXHandle(parent);
        OPEN.get().push(handle);
        return handle;
    }

    /** Called by the store for each write: the undo action goes to the innermost open transaction. */
    public static void record(Runnable undo) {
        TXHandle handle = OPEN.get().peek();
        if (handle != null) {
            handle.undo.push(undo);
        }
    }
}
