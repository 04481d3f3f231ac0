// Stand-in for the host platform's distributed lock: one in-process permit per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {

    private static final Map<String, Semaphore> PERMITS = new ConcurrentHashMap<>();

    private final Semaphore permit;

    private boolean held;

    private DLock(String key) {
        // Every DLock made for the same key in this JVM shares this single permit, but unlike a
        // distributed lock it does not exclude other processes.
        this.permit = PERMITS.computeIfAbsent(key, k -> new Semaphore(1));
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public synchronized void lock() {
        if (!held) {
            permit.acquireUninterruptibly();
            held = true;
        }
    }

    public synchronized boolean tryLock() {
        held = held || permit.tryAcquire();
        return held;
    }

    public synchronized boolean tryLock(long waitMillis) {
        try {
            held = held || permit.tryAcquire(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return held;
    }

    public synchronized void unlock() {
        if (held) {
            held = false;
            permit.release();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
