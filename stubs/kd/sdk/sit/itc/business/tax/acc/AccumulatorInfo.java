// Stand-in for the tax SDK's accumulator definition with its current cycle.
package kd.sdk.sit.itc.business.tax.acc;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AccumulatorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    // "1" year, "2" quarter, "3" month, "4" custom
    private String periodType;
    private String startMonth;
    private int startDay;
    private Date startDate;
    // "2" places a task by its end date, anything else by its start date
    private String bsedStrategy;
    private Date cycleStartDate;
    private Date cycleEndDate;
    private List<AccMemberInfo> memberEntityList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public String getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(String startMonth) {
        this.startMonth = startMonth;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getBsedStrategy() {
        return bsedStrategy;
    }

    public void setBsedStrategy(String bsedStrategy) {
        this.bsedStrategy = bsedStrategy;
    }

    public Date getCycleStartDate() {
        return cycleStartDate;
    }

    public void setCycleStartDate(Date cycleStartDate) {
        this.cycleStartDate = cycleStartDate;
    }

    public Date getCycleEndDate() {
        return cycleEndDate;
    }

    public void setCycleEndDate(Date cycleEndDate) {
        this.cycleEndDate = cycleEndDate;
    }

    public List<AccMemberInfo> getMemberEntityList() {
        return memberEntityList;
    }

    public void setMemberEntityList(List<AccMemberInfo> memberEntityList) {
        this.memberEntityList = memberEntityList;
    }
}
