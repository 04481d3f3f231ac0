// Stand-in for the base-platform (sitbp) date range (a task or tax period).
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class DateRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Date from;
    private final Date to;

    public DateRange(Date from, Date to) {
        this.from = from;
        this.to = to;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    // yyyyMM of the range start
    public int yearMonth() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(from);
        return cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1;
    }
}
