// Stand-in for the base platform (sitbp) date-time utilities.
package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class SITDateTimeUtils {

    public static Date getDayDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
