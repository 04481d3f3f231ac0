// Stand-in for the base-platform (sitbp) value conversion between stored and typed values.
package kd.sit.sitbp.common.util.datatype;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataConverter {

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        if (type == Long.class) {
            if (value instanceof DynamicObject) {
                return (T) (Long) ((DynamicObject) value).getLong("id");
            }
            if (value instanceof Number) {
                return (T) (Long) ((Number) value).longValue();
            }
            return (T) Long.valueOf(value.toString().trim());
        }
        if (type == BigDecimal.class) {
            return (T) DynamicObject.toDecimal(value);
        }
        if (type == String.class) {
            return (T) value.toString();
        }
        return type.cast(value);
    }

    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }
}
