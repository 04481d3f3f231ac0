/*
 * Holds the inputs that one calculation thread gets: record, batch, task and report ids, the
 * period end date, and a map from file master id to file version and welfare payer. Every field is
 * final and set once in the constructor. The map is stored as passed, so the caller and the thread
 * share the same map.
 */
package kd.sit.sitcs.business.sinsur.cal.entity;

import java.util.Date;
import java.util.Map;

import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;

/**
 * 一个计算线程的输入数据
 */
public class DataPackage {

    private final String recordId;

    private final String batchId;

    /**
     * The ids are boxed and may be null; nothing here checks them.
     */
    private final Long taskId;

    private final Long reportId;

    private final Date periodEndDate;

    // 档案boid -> 档案版本及福利发薪方
    private final Map<Long, CalSocialDetailDTO> insuredFileIdVersionMap;

    /**
     * No argument is validated; nulls are stored as given.
     */
    public DataPackage(String recordId, String batchId, Long taskId, Long reportId, Date periodEndDate,
                       Map<Long, CalSocialDetailDTO> insuredFileIdVersionMap) {
        this.recordId = recordId;
        this.batchId = batchId;
        this.taskId = taskId;
        this.reportId = reportId;
        this.periodEndDate = periodEndDate;
        this.insuredFileIdVersionMap = insuredFileIdVersionMap;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getBatchId() {
        return batchId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Long getReportId() {
        return reportId;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public Map<Long, CalSocialDetailDTO> getInsuredFileIdVersionMap() {
        return insuredFileIdVersionMap;
    }
}
