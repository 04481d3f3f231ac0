// Stand-in for the host platform's data row: a map-backed object with case-insensitive property names.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String prop) {
        return values.containsKey(prop.toLowerCase());
    }

    public Object get(String prop) {
        String key = prop.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if (key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get("id") : ref;
        }
        return values.get(key + "_id");
    }

    public void set(String prop, Object value) {
        String key = prop.toLowerCase();
        int dot = key.indexOf('.');
        if (dot > 0 && !values.containsKey(key)) {
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(key.substring(dot + 1), value);
            }
            return;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            value = ((Number) value).longValue();
        }
        values.put(key, value);
    }

    public long getLong(String prop) {
        Object value = get(prop);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        BigDecimal number = toDecimal(value);
        return number == null ? 0L : number.longValue();
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public String getString(String prop) {
        Object value = get(prop);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("id");
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : String.valueOf(value);
    }

    public Date getDate(String prop) {
        return toDate(get(prop));
    }

    public boolean getBoolean(String prop) {
        return toBoolean(get(prop));
    }

    public BigDecimal getBigDecimal(String prop) {
        BigDecimal number = toDecimal(get(prop));
        return number == null ? BigDecimal.ZERO : number;
    }

    public DynamicObject getDynamicObject(String prop) {
        Object value = get(prop);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object value = get(prop);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(type == null ? null : type.entryType(prop));
        values.put(prop.toLowerCase(), collection);
        return collection;
    }

    public static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(value.toString()));
    }

    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            String text = (String) value;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
