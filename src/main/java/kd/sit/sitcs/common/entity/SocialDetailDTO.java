/*
 * Serializable header of one file's social detail for one period, with the item results kept in
 * resultList. newInstance copies ids and names from the file version row, the period row and the
 * person info. Afterwards, setters can change only calstatus, errorInfo and resultList. calstatus
 * starts at "0" and is set to "1" on failure, either here when the social person is missing or
 * through CalHelper.setCalFail. pushstatus starts at "0" and has no setter.
 */
package kd.sit.sitcs.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * 社保明细（一个档案一期的计算结果表头）
 */
public class SocialDetailDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Master id of the file, read from boid.
     */
    private Long sinsurfileId;
    /**
     * Id of the exact file version row the detail was built from.
     */
    private Long sinsurfilevId;
    private String filenumber;
    private String name;
    private String empnumber;
    private Long employeeId;
    private Long depempId;
    private Long adminorgId;
    private Long orgId;
    private Long empgroupId;
    private Long welfarepayerId;
    private String sinsurstatus;
    private Long percrevId;
    /**
     * Taken from the person info, together with percrevId; both stay null when no person info is
     * passed.
     */
    private Long empjobrelvId;
    private Long sinsurpersonId;
    private Long sinsurtaskId;
    private Long sinsurperiodId;
    private Date periodDate;
    private Long countryId;
    private Long sinsurstdvId;
    private String pushstatus;
    /**
     * "0" when the detail is built; "1" marks it failed.
     */
    private String calstatus;
    private String errorInfo;
    /**
     * Created empty, so a new detail has no item results; setResultList replaces the list itself.
     */
    private List<SocialDetailResultDTO> resultList = new ArrayList<>(10);

    /**
     * 由档案版本、社保人员、期间、标准版本及人事信息构建明细；没有社保人员时直接标记失败
     */
    public static SocialDetailDTO newInstance(DynamicObject insuredFile, DynamicObject sinsurPerson, Long taskId,
                                              DynamicObject insuredPeriodDy, Long stdVersionId, HrpiPersonInfoDTO personInfo) {
        SocialDetailDTO detail = new SocialDetailDTO();
        // boid and id come from the same row: boid is the master id and id is the version id.
        detail.sinsurfileId = insuredFile.getLong("boid");
        detail.sinsurfilevId = insuredFile.getLong("id");
        detail.filenumber = insuredFile.getString("number");
        // Name and number are read through the person reference on the file version row.
        detail.name = insuredFile.getString("person.name");
        detail.empnumber = insuredFile.getString("person.number");
        detail.employeeId = insuredFile.getLong("employee.id");
        detail.depempId = insuredFile.getLong("depemp.id");
        detail.adminorgId = insuredFile.getLong("adminorg.id");
        detail.orgId = insuredFile.getLong("org.id");
        detail.empgroupId = insuredFile.getLong("empgroup.id");
        detail.welfarepayerId = insuredFile.getLong("welfarepayer.id");
        detail.sinsurstatus = insuredFile.getString("sinsurstatus");
        // Without person info, percrevId and empjobrelvId stay null.
        if (personInfo != null) {
            detail.percrevId = personInfo.getPercrevId();
            detail.empjobrelvId = personInfo.getEmpjobrelvId();
        }
        detail.sinsurtaskId = taskId;
        detail.sinsurperiodId = insuredPeriodDy.getLong("id");
        // periodDate is the period's start date, not its end date.
        detail.periodDate = insuredPeriodDy.getDate("startdate");
        detail.countryId = insuredPeriodDy.getLong("country.id");
        detail.sinsurstdvId = stdVersionId;
        // Both statuses start at "0"; a missing social person switches calstatus to "1" just
        // below.
        detail.pushstatus = "0";
        detail.calstatus = "0";
        // A null social person leaves sinsurpersonId null and stores the not-exist message, so the
        // detail is failed before any calculation starts.
        if (sinsurPerson == null) {
            detail.calstatus = "1";
            detail.errorInfo = SocialCalErrorEnum.SINSUR_PERSON_NOT_EXIST.getI18nParamString();
        } else {
            detail.sinsurpersonId = sinsurPerson.getLong("id");
        }
        return detail;
    }

    public Long getSinsurfileId() {
        return sinsurfileId;
    }

    public Long getSinsurfilevId() {
        return sinsurfilevId;
    }

    public String getFilenumber() {
        return filenumber;
    }

    public String getName() {
        return name;
    }

    public String getEmpnumber() {
        return empnumber;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public Long getDepempId() {
        return depempId;
    }

    public Long getAdminorgId() {
        return adminorgId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getEmpgroupId() {
        return empgroupId;
    }

    public Long getWelfarepayerId() {
        return welfarepayerId;
    }

    public String getSinsurstatus() {
        return sinsurstatus;
    }

    public Long getPercrevId() {
        return percrevId;
    }

    public Long getEmpjobrelvId() {
        return empjobrelvId;
    }

    public Long getSinsurpersonId() {
        return sinsurpersonId;
    }

    public Long getSinsurtaskId() {
        return sinsurtaskId;
    }

    public Long getSinsurperiodId() {
        return sinsurperiodId;
    }

    public Date getPeriodDate() {
        return periodDate;
    }

    public Long getCountryId() {
        return countryId;
    }

    public Long getSinsurstdvId() {
        return sinsurstdvId;
    }

    public String getPushstatus() {
        return pushstatus;
    }

    public String getCalstatus() {
        return calstatus;
    }

    /**
     * CalHelper.setCalFail calls this with "1" and then sets errorInfo.
     */
    public void setCalstatus(String calstatus) {
        this.calstatus = calstatus;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public List<SocialDetailResultDTO> getResultList() {
        return resultList;
    }

    /**
     * Stores the given list itself; null is accepted and replaces the default empty list.
     */
    public void setResultList(List<SocialDetailResultDTO> resultList) {
        this.resultList = resultList;
    }
}
