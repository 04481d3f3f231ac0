// Stand-in for the base platform's (sitbp) registry of named services; loading apps register, callers look up by name.
package kd.sit.sitbp.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sit.sitbp.common.api.BizService;

public class BizServiceFactory {

    private static final Map<String, BizService> SERVICES = new ConcurrentHashMap<>();

    public static void register(BizService service) {
        SERVICES.put(service.name(), service);
    }

    public static BizService lookup(String name) {
        return SERVICES.get(name);
    }
}
