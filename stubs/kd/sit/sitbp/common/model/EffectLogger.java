// Stand-in for the base platform's (sitbp) phase timer: logs how long each started key took.
package kd.sit.sitbp.common.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;

public class EffectLogger {

    private final String name;
    private final String mode;
    private final Log log;
    private final Map<String, Long> starts = new ConcurrentHashMap<>();

    public EffectLogger(String name, String mode, Log log) {
        this.name = name;
        this.mode = mode;
        this.log = log;
    }

    public void start(String key) {
        starts.put(key, System.currentTimeMillis());
    }

    public void end(String key) {
        Long start = starts.remove(key);
        if (start != null) {
            log.info("{} [{}] {} took {} ms", name, mode, key, System.currentTimeMillis() - start);
        }
    }
}
