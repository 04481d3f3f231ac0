// Stand-in for the host platform's database id generator.
package kd.bos.db;

public class DB {

    private DB() {
    }

    public static long[] genLongIds(String entityName, int count) {
        return Store.genIds(count);
    }

    public static long genLongId(String entityName) {
        return Store.genIds(1)[0];
    }
}
