// Stand-in for the host platform's database: an in-memory table of rows per entity, with undo records for TX.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final long FIRST_ID = 1_000_000_000_000L;

    private static final int MAX_DEPTH = 4;

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();

    private static final Set<String> WRITTEN = new LinkedHashSet<>();

    private static final AtomicLong NEXT_ID = new AtomicLong(FIRST_ID);

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        WRITTEN.clear();
        NEXT_ID.set(FIRST_ID);
    }

    /** Loads seed tables: entity → list of JSON-like row maps. */
    @SuppressWarnings("unchecked")
    public static synchronized void load(Map<String, Object> seedTables) {
        seedTables.forEach((entity, rows) -> {
            for (Map<String, Object> json : (List<Map<String, Object>>) rows) {
                DynamicObject row = fromJson(EntityMetadataCache.getDataEntityType(entity), json);
                NEXT_ID.accumulateAndGet(row.getLong("id") + 1, Math::max);
                table(entity).put(row.getLong("id"), normalize(row));
            }
        });
        WRITTEN.clear();
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromJson(DynamicObjectType type, Map<String, Object> json) {
        DynamicObject row = new DynamicObject(type);
        json.forEach((key, value) -> {
            String prop = key.toLowerCase();
            if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof Map) {
                DynamicObjectCollection collection = row.getDynamicObjectCollection(prop);
                ((List<Map<String, Object>>) value).forEach(v -> collection.add(fromJson(collection.getItemType(), v)));
            } else if (value instanceof Map) {
                String target = type.getRefs().get(prop);
                row.set(prop, fromJson(EntityMetadataCache.getDataEntityType(target == null ? prop : target), (Map<String, Object>) value));
            } else {
                row.set(prop, seedValue(value));
            }
        });
        return row;
    }

    /** A seed value as the store holds it: whole numbers Long, decimals BigDecimal, dates Date, lists and maps by element. */
    public static Object seedValue(Object value) {
        if (value instanceof List) {
            return ((List<?>) value).stream().map(Store::seedValue).collect(Collectors.toList());
        } else if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, seedValue(v)));
            return map;
        } else if (value instanceof String && DATE.matcher((String) value).matches()) {
            return DynamicObject.toDate(value);
        } else if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static long[] genIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.getAndIncrement();
        }
        return ids;
    }

    /** Inserts or updates the row by id; a row (or entry row) without id gets a new one. */
    public static synchronized void save(String entity, DynamicObject row) {
        assignIds(row);
        DynamicObject stored = normalize(row);
        long id = row.getLong("id");
        DynamicObject previous = table(entity).put(id, stored);
        WRITTEN.add(entity);
        TX.record(() -> restore(entity, id, previous));
    }

    public static synchronized void delete(String entity, long id) {
        DynamicObject previous = table(entity).remove(id);
        if (previous != null) {
            WRITTEN.add(entity);
            TX.record(() -> restore(entity, id, previous));
        }
    }

    private static synchronized void restore(String entity, long id, DynamicObject previous) {
        if (previous == null) {
            table(entity).remove(id);
        } else {
            table(entity).put(id, previous);
        }
    }

    private static void assignIds(DynamicObject row) {
        if (row.getLong("id") == 0) {
            row.set("id", genIds(1)[0]);
        }
        for (Object value : row.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::assignIds);
            }
        }
    }

    /** Stored form: collections copied, a reference to a stored row kept as an {id} stub, other objects copied. */
    private static DynamicObject normalize(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDataEntityType());
        row.values().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getItemType());
                ((DynamicObjectCollection) value).forEach(r -> rows.add(normalize(r)));
                copy.set(key, rows);
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                String entity = ref.getDataEntityType() == null ? null : ref.getDataEntityType().getName();
                if (entity != null && TABLES.containsKey(entity) && table(entity).containsKey(ref.getLong("id"))) {
                    DynamicObject stub = new DynamicObject(ref.getDataEntityType());
                    stub.set("id", ref.getLong("id"));
                    copy.set(key, stub);
                } else {
                    copy.set(key, normalize(ref));
                }
            } else {
                copy.set(key, value);
            }
        });
        return copy;
    }

    private static DynamicObject resolve(DynamicObject stored, int depth) {
        DynamicObjectType type = stored.getDataEntityType();
        DynamicObject copy = new DynamicObject(type);
        copy.getDataEntityState().setFromDatabase(true);
        stored.values().forEach((key, value) -> {
            String target = type == null ? null : type.getRefs().get(key);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(key);
                ((DynamicObjectCollection) value).forEach(r -> rows.add(resolve(r, depth)));
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                copy.set(key, ref.getDataEntityType() == null ? resolve(ref, depth + 1)
                    : resolveRef(ref.getDataEntityType().getName(), ref.getLong("id"), ref, depth));
            } else if (target != null && value != null) {
                long id = DynamicObject.toDecimal(value).longValue();
                copy.set(key, id == 0 ? null : resolveRef(target, id, null, depth));
            } else {
                copy.set(key, value);
            }
        });
        String multiTarget = type == null ? null : type.getRefs().get("fbasedataid");
        if (multiTarget != null && !stored.containsProperty("fbasedataid") && stored.getLong("fbasedataid_id") != 0) {
            copy.set("fbasedataid", resolveRef(multiTarget, stored.getLong("fbasedataid_id"), null, depth));
        }
        return copy;
    }

    private static DynamicObject resolveRef(String entity, long id, DynamicObject fallback, int depth) {
        DynamicObject row = TABLES.containsKey(entity) ? TABLES.get(entity).get(id) : null;
        if (row == null) {
            row = fallback;
        }
        if (row == null || depth >= MAX_DEPTH) {
            DynamicObject stub = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            stub.set("id", id);
            return stub;
        }
        return resolve(row, depth + 1);
    }

    /** Full copies of the rows matching every filter, references resolved, sorted by e.g. "bsed desc,id". */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject row = resolve(stored, 0);
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                match &= filter == null || filter.test(row);
            }
            if (match) {
                result.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> one = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
                one = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one;
                order = order == null ? one : order.thenComparing(one);
            }
            result.sort(order);
        }
        return result;
    }

    public static List<DynamicObject> rows(String entity) {
        return query(entity, null, null);
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject stored = table(entity).get(DynamicObject.toDecimal(id).longValue());
        return stored == null ? null : resolve(stored, 0);
    }

    public static synchronized Set<String> written() {
        return new LinkedHashSet<>(WRITTEN);
    }

    /** The stored rows of every entity written since the seed was loaded, references as ids. */
    public static synchronized Map<String, Object> writtenRows() {
        Map<String, Object> out = new TreeMap<>();
        for (String entity : WRITTEN) {
            out.put(entity, new ArrayList<>(table(entity).values()));
        }
        return out;
    }

    public static String toJson(Object value) {
        return SerializationUtils.toJsonString(value);
    }
}
