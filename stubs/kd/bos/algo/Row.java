// Stand-in for the host platform's result-set row.
package kd.bos.algo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : DynamicObject.toDecimal(value).longValue();
    }

    public Integer getInteger(String field) {
        Object value = values.get(field);
        return value == null ? null : DynamicObject.toDecimal(value).intValue();
    }
}
