// Stand-in for the host platform's transaction handle.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * On first close, a rolled-back handle runs its undo actions and marks its parent; otherwise it
 * passes them to the parent.
 */
public class TXHandle implements AutoCloseable {

    final Deque<Runnable> undo = new ArrayDeque<>();

    private final TXHandle parent;

    private boolean rollback;

    private boolean closed;

    TXHandle(TXHandle parent) {
        this.parent = parent;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.OPEN.get().remove(this);
        if (rollback) {
            undo.forEach(Runnable::run);
            if (parent != null) {
                parent.markRollback();
            }
        } else if (parent != null) {
            undo.descendingIterator().forEachRemaining(parent.undo::push);
        }
        undo.clear();
    }
}
