// Stand-in for the base platform (sitbp) thread-pool factory.
package kd.sit.sitbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SITThreadPoolFactory {

    private static final ExecutorService SOCIAL_CAL_POOL = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "sit-social-cal");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService getSocialCalThreadPool() {
        return SOCIAL_CAL_POOL;
    }
}
