// Stand-in for the host platform's entity metadata: the name, reference fields, entries and multi-basedata fields from the schema.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    /** reference field → referenced entity; a multi-basedata row refers through fbasedataid */
    private final Map<String, String> refs = new HashMap<>();

    private final Map<String, EntityType> entries = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getRefs() {
        return refs;
    }

    public Map<String, EntityType> getEntries() {
        return entries;
    }

    public EntityType entryType(String prop) {
        return entries.computeIfAbsent(prop.toLowerCase(), EntityType::new);
    }

    public Object createInstance() {
        DynamicObject row = new DynamicObject(this);
        entries.keySet().forEach(row::getDynamicObjectCollection);
        row.set("id", 0L);
        return row;
    }
}
