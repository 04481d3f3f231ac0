package kd.bos.dlock;

// Test helper: another batch that holds a lock key and releases it after a delay.
public final class LockHeldElsewhere {

    private LockHeldElsewhere() {
    }

    /** Takes the key now and returns the started thread that releases it after millis. */
    public static Thread hold(String key, long millis) {
        DLock other = DLock.create(key);
        other.tryLock();
        Thread release = new Thread(() -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            other.unlock();
        });
        release.start();
        return release;
    }
}
