/*
 * Works out the start and end instants of an accumulator's current cycle around a reference date
 * and writes them back onto the AccumulatorInfo. setCycleDate picks a year, quarter, month or
 * custom routine by period type. The first three follow one pattern: place a candidate start on
 * the configured start day, step back one period if it lands after the reference date, then take
 * as the end the day before the next start, at its last millisecond. Each call builds its own
 * Calendar instances, so calls share no state.
 */
package kd.sit.sitcs.business.accumulator;

import java.util.Calendar;
import java.util.Date;

import kd.sdk.sit.itc.business.tax.acc.AccumulatorInfo;
import kd.sit.sitbp.business.acc.AccumulatorHelper;

public class AccCycleDateHelper {

    public static Date getBsedStrategyDate(String bsedStrategy, Date startDate, Date endDate) {
        return AccumulatorHelper.getBsedStrategyDate(bsedStrategy, startDate, endDate);
    }

    /**
     * 设置累计器开始和结束日期
     * 
     * @param accInfo
     */
    public static void setCycleDate(AccumulatorInfo accInfo, Date bsedStrategyDate) {
        // Unknown period types match no case and leave the cycle dates untouched. A null period
        // type throws NullPointerException, as any switch on a null String does. Type 4 ignores
        // bsedStrategyDate.
        String periodType = accInfo.getPeriodType();
        switch (periodType) {
            case "1":
                setCycleByYear(accInfo, bsedStrategyDate);
                break;
            case "2":
                setCycleByQuarter(accInfo, bsedStrategyDate);
                break;
            case "3":
                setCycleByMonth(accInfo, bsedStrategyDate);
                break;
            case "4":
                setCycleByCustom(accInfo);
                break;
        }
    }

    public static void setCycleByYear(AccumulatorInfo accInfo, Date bsedStrategyDate) {
        Calendar bsedCal = Calendar.getInstance();
        bsedCal.setTime(bsedStrategyDate);
        Calendar cal = Calendar.getInstance();
        int startMonth = Integer.parseInt(accInfo.getStartMonth());
        int startDay = accInfo.getStartDay();
        cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
        // Day is set to 1 before the month changes so that a current day such as 31 cannot roll
        // the calendar into the next month when the target month is shorter.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, startMonth - 1);
        setStartDayOfMonth(cal, startDay);
        setStartMill(cal);
        // Example: start month 4, start day 1 and a reference date in February give a candidate of
        // April 1 in the same year. That is after the reference date, so the start moves to April
        // 1 of the year before; the time stays at midnight.
        if (cal.after(bsedCal)) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.YEAR, -1);
            setStartDayOfMonth(cal, startDay);
        }
        accInfo.setCycleStartDate(cal.getTime());
        // One period on, the end day is startDay - 1. With start day 1 this sets day 0, which the
        // lenient Calendar resolves to the last day of the previous month, e.g. March 31 for an
        // April start.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.YEAR, 1);
        setEndDayOfMonth(cal, startDay);
        setEndMill(cal);
        accInfo.setCycleEndDate(cal.getTime());

    }

    public static void setCycleByQuarter(AccumulatorInfo accInfo, Date bsedStrategyDate) {
        Calendar bsedCal = Calendar.getInstance();
        bsedCal.setTime(bsedStrategyDate);
        Calendar cal = Calendar.getInstance();
        int startMonth = Integer.parseInt(accInfo.getStartMonth());
        int startDay = accInfo.getStartDay();
        cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, startMonth - 1);
        int bsedMonth = bsedCal.get(Calendar.MONTH);
        // Integer division truncates toward zero, so the candidate can land up to two months after
        // the reference month, and the single step back below corrects that. Example: start index
        // 3, reference index 1: (1-3)/3 = 0, so the candidate is index 3, which is after the
        // reference date, so the quarter starts at index 0.
        int num = (bsedMonth - cal.get(Calendar.MONTH)) / 3;
        cal.add(Calendar.MONTH, num * 3);
        setStartDayOfMonth(cal, startDay);
        setStartMill(cal);
        if (cal.after(bsedCal)) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, -3);
            setStartDayOfMonth(cal, startDay);
        }
        accInfo.setCycleStartDate(cal.getTime());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 3);
        setEndDayOfMonth(cal, startDay);
        setEndMill(cal);
        accInfo.setCycleEndDate(cal.getTime());
    }

    public static void setCycleByMonth(AccumulatorInfo accInfo, Date bsedStrategyDate) {
        Calendar bsedCal = Calendar.getInstance();
        bsedCal.setTime(bsedStrategyDate);
        Calendar cal = Calendar.getInstance();
        int startDay = accInfo.getStartDay();
        cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, bsedCal.get(Calendar.MONTH));
        setStartDayOfMonth(cal, startDay);
        setStartMill(cal);
        if (cal.after(bsedCal)) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, -1);
            setStartDayOfMonth(cal, startDay);
        }
        accInfo.setCycleStartDate(cal.getTime());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        setEndDayOfMonth(cal, startDay);
        setEndMill(cal);
        accInfo.setCycleEndDate(cal.getTime());
    }

    private static void setStartDayOfMonth(Calendar cal, int startDay) {
        int actualMaxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A start day beyond the month's length is clamped to its last day, e.g. start day 31 in a
        // 30-day month gives day 30.
        if (startDay < actualMaxDay) {
            cal.set(Calendar.DAY_OF_MONTH, startDay);
        } else {
            cal.set(Calendar.DAY_OF_MONTH, actualMaxDay);
        }
    }

    private static void setEndDayOfMonth(Calendar cal, int startDay) {
        int actualMaxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (startDay < actualMaxDay) {
            cal.set(Calendar.DAY_OF_MONTH, startDay - 1);
        } else {
            cal.set(Calendar.DAY_OF_MONTH, actualMaxDay - 1);
        }
    }

    private static void setStartMill(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private static void setEndMill(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
    }

    private static void setCycleByCustom(AccumulatorInfo accInfo) {
        Calendar cal = Calendar.getInstance();
        // Custom cycles run from the accumulator's own start date to a fixed far-future end. This
        // set overload leaves MILLISECOND alone, so the end keeps the current time's milliseconds.
        cal.set(2199, 11, 31, 23, 59, 59);
        accInfo.setCycleStartDate(accInfo.getStartDate());
        accInfo.setCycleEndDate(cal.getTime());
    }
}
