// Stand-in for the base-platform (sitbp) accumulator helper.
package kd.sit.sitbp.business.acc;

import java.util.Date;

public class AccumulatorHelper {

    // strategy "2" places the task in a cycle by its end date, any other by its start date
    public static Date getBsedStrategyDate(String bsedStrategy, Date startDate, Date endDate) {
        return "2".equals(bsedStrategy) ? endDate : startDate;
    }
}
