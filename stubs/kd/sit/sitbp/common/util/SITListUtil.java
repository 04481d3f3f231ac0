// Stand-in for the base platform (sitbp) list utilities.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class SITListUtil {

    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        for (int from = 0; from < list.size(); from += size) {
            result.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return result;
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
