// Stand-in for the base-platform (sitbp) declaration-record context handed to each declaration batch.
package kd.sit.sitbp.common.entity.declare;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

public class DclRecordCalDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean update;
    private Long dclRecordId;
    private String dclRecordName;
    private String opKey;
    private Set<Long> standardBoIds;
    private Date periodEndDate;
    private Date lastPeriodEndDate;
    private Long currPeriodId;
    private Long companyId;
    private Long orgId;
    private Set<Long> insurTypes;

    public Boolean getUpdate() {
        return update;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }

    public Long getDclRecordId() {
        return dclRecordId;
    }

    public void setDclRecordId(Long dclRecordId) {
        this.dclRecordId = dclRecordId;
    }

    public String getDclRecordName() {
        return dclRecordName;
    }

    public void setDclRecordName(String dclRecordName) {
        this.dclRecordName = dclRecordName;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public Set<Long> getStandardBoIds() {
        return standardBoIds;
    }

    public void setStandardBoIds(Set<Long> standardBoIds) {
        this.standardBoIds = standardBoIds;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public Date getLastPeriodEndDate() {
        return lastPeriodEndDate;
    }

    public void setLastPeriodEndDate(Date lastPeriodEndDate) {
        this.lastPeriodEndDate = lastPeriodEndDate;
    }

    public Long getCurrPeriodId() {
        return currPeriodId;
    }

    public void setCurrPeriodId(Long currPeriodId) {
        this.currPeriodId = currPeriodId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Set<Long> getInsurTypes() {
        return insurTypes;
    }

    public void setInsurTypes(Set<Long> insurTypes) {
        this.insurTypes = insurTypes;
    }
}
