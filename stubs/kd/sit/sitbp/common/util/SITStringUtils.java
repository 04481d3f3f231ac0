// Stand-in for the base platform's (sitbp) string utilities.
package kd.sit.sitbp.common.util;

public class SITStringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
