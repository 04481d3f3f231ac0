// Stand-in for the host platform's string utilities.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
