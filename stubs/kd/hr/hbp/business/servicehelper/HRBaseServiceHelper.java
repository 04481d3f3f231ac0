// Stand-in for the host platform's entity service helper, reading and writing the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /**
     * The select list is ignored in this stub, so each row comes back with all its stored fields,
     * unlike the platform helper, which loads only the listed fields; code that reads an
     * unselected field works here but not there.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /**
     * As in query, the select list is ignored here and the first matching row is returned with all
     * its fields, where the platform loads only the listed ones.
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The select list is ignored here: the row is looked up by primary key alone and returned with
     * all its fields.
     */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.find(entityName, pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    /** Flat rows keyed by the select strings; selecting fields of an entry gives one row per entry row. */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Map<String, Object> values : flatRows(selectFields, filters, orderBy)) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
            row.getDataEntityState().setFromDatabase(true);
            values.forEach((key, value) -> row.values().put(key.toLowerCase(), value));
            result.add(row);
        }
        return result;
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return new DataSet(flatRows(selectFields, filters, null));
    }

    public List<Map<String, Object>> flatRows(String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> result = new ArrayList<>();
        String[] fields = selectFields.split(",");
        for (DynamicObject row : Store.query(entityName, filters, orderBy)) {
            String entry = null;
            for (String field : fields) {
                String head = field.trim().split("\\.")[0];
                if (field.contains(".") && row.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> entryRows = entry == null ? null : row.getDynamicObjectCollection(entry);
            int count = entryRows == null || entryRows.isEmpty() ? 1 : entryRows.size();
            for (int i = 0; i < count; i++) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String field : fields) {
                    String name = field.trim();
                    boolean inEntry = entry != null && name.toLowerCase().startsWith(entry.toLowerCase() + ".");
                    DynamicObject source = inEntry ? (entryRows.isEmpty() ? null : entryRows.get(i)) : row;
                    String path = inEntry ? name.substring(entry.length() + 1) : name;
                    values.put(name, source == null ? null : QFilter.values(source, path).get(0));
                }
                result.add(values);
            }
        }
        return result;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            saveOne(row);
        }
        return rows;
    }

    public DynamicObject[] save(DynamicObjectCollection rows) {
        return save(rows.toArray(new DynamicObject[0]));
    }

    public DynamicObject saveOne(DynamicObject row) {
        Store.save(entityName != null ? entityName : row.getDataEntityType().getName(), row);
        return row;
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public void updateOne(DynamicObject row) {
        saveOne(row);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entityName, DynamicObject.toDecimal(pk).longValue());
        }
    }

    public int deleteByFilter(QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, filters, null);
        rows.forEach(row -> Store.delete(entityName, row.getLong("id")));
        return rows.size();
    }

    public int count(String entityName, QFilter[] filters) {
        return Store.query(entityName, filters, null).size();
    }
}
