// Stand-in for the HR platform's string utilities.
package kd.hr.hbp.common.util;

public class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static String[] split(String text, String separator) {
        return isEmpty(text) ? new String[0] : text.split(java.util.regex.Pattern.quote(separator));
    }
}
