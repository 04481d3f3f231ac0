// Stand-in for the host platform's metadata cache: entity types built from src/main/resources/schema/*.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * At class load, each schema resource present is merged into a shared map of types created on
 * first lookup, with ref keys lowercased and multi-value entries pointed at their target through
 * fbasedataid.
 */
public class EntityMetadataCache {

    private static final String[] SCHEMA_FILES = {"social", "save", "dcl", "basecal", "tax", "tax2", "formula"};

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    static {
        for (String file : SCHEMA_FILES) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/schema/" + file + ".json")) {
                if (in != null) {
                    Map<String, Map<String, Object>> schema = new ObjectMapper().readValue(in, Map.class);
                    schema.forEach(EntityMetadataCache::merge);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private EntityMetadataCache() {
    }

    @SuppressWarnings("unchecked")
    private static void merge(String entity, Map<String, Object> def) {
        MainEntityType type = getDataEntityType(entity);
        if (def.get("name") != null) {
            type.setDisplayName((String) def.get("name"));
        }
        ((Map<String, String>) def.getOrDefault("refs", Map.of())).forEach((k, v) -> type.getRefs().put(k.toLowerCase(), v));
        ((Map<String, Map<String, String>>) def.getOrDefault("entries", Map.of())).forEach((entry, refs) ->
            refs.forEach((k, v) -> type.entryType(entry).getRefs().put(k.toLowerCase(), v)));
        ((Map<String, String>) def.getOrDefault("multi", Map.of())).forEach((multi, target) -> {
            EntityType rowType = type.entryType(multi);
            rowType.getRefs().put("fbasedataid", target);
        });
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, MainEntityType::new);
    }
}
