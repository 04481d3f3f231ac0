// Stand-in for the base platform's (sitbp) date helpers giving yyyyMM / yyyyMMdd numbers.
package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class SitDateUtil {

    public static int toYearMonth(Date date) {
        return toYearMonthDay(date) / 100;
    }

    public static int toYearMonthDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }
}
