// Stand-in for the host platform's application cache: shared key/value regions by name.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Regions are shared maps kept per name; a read returns a value of the asked type as is, else
 * converts it with Jackson.
 */
public class AppCache {

    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private AppCache() {
    }

    public static IAppCache get(String region) {
        Map<String, Object> values = REGIONS.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
        return new IAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                Object value = values.get(key);
                return value == null || type.isInstance(value) ? type.cast(value) : MAPPER.convertValue(value, type);
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }

    public static void clearAll() {
        REGIONS.clear();
    }
}
