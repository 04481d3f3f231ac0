// Stand-in for the base platform (sitbp) DTO of one cached social calculation batch.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class CalTaskBatchDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    // 档案boid -> 档案版本及福利发薪方
    private Map<Long, CalSocialDetailDTO> insuredFileIdDetailMap = new LinkedHashMap<>(16);

    private Long insuredPeriodId;

    private Long socialTaskId;

    private Long reportId;

    private Date periodEndDate;

    public Map<Long, CalSocialDetailDTO> getInsuredFileIdDetailMap() {
        return insuredFileIdDetailMap;
    }

    public void setInsuredFileIdDetailMap(Map<Long, CalSocialDetailDTO> insuredFileIdDetailMap) {
        this.insuredFileIdDetailMap = insuredFileIdDetailMap;
    }

    public Long getInsuredPeriodId() {
        return insuredPeriodId;
    }

    public void setInsuredPeriodId(Long insuredPeriodId) {
        this.insuredPeriodId = insuredPeriodId;
    }

    public Long getSocialTaskId() {
        return socialTaskId;
    }

    public void setSocialTaskId(Long socialTaskId) {
        this.socialTaskId = socialTaskId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    @Override
    public String toString() {
        return "CalTaskBatchDTO{socialTaskId=" + socialTaskId + ", reportId=" + reportId + ", insuredPeriodId="
                + insuredPeriodId + ", periodEndDate=" + periodEndDate + ", files=" + insuredFileIdDetailMap.keySet() + "}";
    }
}
