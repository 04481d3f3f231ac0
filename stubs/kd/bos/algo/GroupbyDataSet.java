// Stand-in for the host platform's group-by builder of a result set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final Map<List<Object>, Map<String, Object>> groups;

    private final Map<List<Object>, Integer> counts;

    GroupbyDataSet(Map<List<Object>, Map<String, Object>> groups, Map<List<Object>, Integer> counts) {
        this.groups = groups;
        this.counts = counts;
    }

    public GroupbyDataSet count(String alias) {
        groups.forEach((key, group) -> group.put(alias, counts.get(key)));
        return this;
    }

    public DataSet finish() {
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
