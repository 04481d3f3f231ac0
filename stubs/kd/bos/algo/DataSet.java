// Stand-in for the host platform's query result set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row> {

    private final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    public DataSet distinct() {
        return new DataSet(new ArrayList<>(new LinkedHashSet<>(rows)));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        Map<List<Object>, Integer> counts = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            Map<String, Object> group = new LinkedHashMap<>();
            for (String field : fields) {
                key.add(row.get(field));
                group.put(field, row.get(field));
            }
            groups.putIfAbsent(key, group);
            counts.merge(key, 1, Integer::sum);
        }
        return new GroupbyDataSet(groups, counts);
    }

    public void close() {
        rows.clear();
    }
}
