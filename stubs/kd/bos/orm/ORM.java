// Stand-in for the host platform's ORM id generator.
package kd.bos.orm;

import kd.bos.db.DB;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        return DB.genLongIds(entityName, count);
    }
}
