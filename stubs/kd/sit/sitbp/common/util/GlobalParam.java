// Stand-in for the base platform's (sitbp) thread-bound parameters of one calculation.
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

public class GlobalParam {

    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return PARAMS.get().get(key);
    }

    public static void put(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    public static void remove() {
        PARAMS.remove();
    }
}
