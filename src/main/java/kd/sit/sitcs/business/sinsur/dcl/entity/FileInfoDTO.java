/*
 * Data of one social-insurance file (by master id) for a declaration batch: its version effective
 * at the current period end, its version at the last period end, the matching insured-person
 * version and the insurance standard it relates to.
 */
package kd.sit.sitcs.business.sinsur.dcl.entity;

/**
 * A plain bean with no logic: each field has a getter and a setter that store the value as given.
 * Every id is a boxed Long that may be null, except currInsuredAreaId, which is a primitive long
 * and defaults to 0 when it is never set. The two status fields are kept as strings.
 */
public class FileInfoDTO {

    /**
     * The file's master id; the curr and last fields hold data from versions of that file.
     */
    private Long boId;
    private Long currEmployeeId;
    private String currFileVNumber;
    private Long currPersonId;
    private String currFileStatus;
    /**
     * Id of the file version current at the period end; unlike boId, it differs from version to
     * version.
     */
    private Long currFileVId;
    /**
     * A primitive, so it reads as 0 rather than null until it is set.
     */
    private long currInsuredAreaId;
    private Long currCompanyId;
    private String name;
    private String empnumber;
    /**
     * Master id of the related standard, not a standard version id.
     */
    private Long standardBoId;
    /**
     * Status of the file at the last period end, paired with lastFileVId; both stay null until
     * they are set.
     */
    private String lastFileStatus;
    private Long lastFileVId;
    /**
     * Version id of the insured person that matches the current file version.
     */
    private Long currFilePersonVId;

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public Long getCurrEmployeeId() {
        return currEmployeeId;
    }

    public void setCurrEmployeeId(Long currEmployeeId) {
        this.currEmployeeId = currEmployeeId;
    }

    public String getCurrFileVNumber() {
        return currFileVNumber;
    }

    public void setCurrFileVNumber(String currFileVNumber) {
        this.currFileVNumber = currFileVNumber;
    }

    public Long getCurrPersonId() {
        return currPersonId;
    }

    public void setCurrPersonId(Long currPersonId) {
        this.currPersonId = currPersonId;
    }

    public String getCurrFileStatus() {
        return currFileStatus;
    }

    public void setCurrFileStatus(String currFileStatus) {
        this.currFileStatus = currFileStatus;
    }

    public Long getCurrFileVId() {
        return currFileVId;
    }

    public void setCurrFileVId(Long currFileVId) {
        this.currFileVId = currFileVId;
    }

    public long getCurrInsuredAreaId() {
        return currInsuredAreaId;
    }

    /**
     * Takes a primitive, so passing a null Long here throws NullPointerException on unboxing.
     */
    public void setCurrInsuredAreaId(long currInsuredAreaId) {
        this.currInsuredAreaId = currInsuredAreaId;
    }

    public Long getCurrCompanyId() {
        return currCompanyId;
    }

    public void setCurrCompanyId(Long currCompanyId) {
        this.currCompanyId = currCompanyId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmpnumber() {
        return empnumber;
    }

    public void setEmpnumber(String empnumber) {
        this.empnumber = empnumber;
    }

    public Long getStandardBoId() {
        return standardBoId;
    }

    public void setStandardBoId(Long standardBoId) {
        this.standardBoId = standardBoId;
    }

    public String getLastFileStatus() {
        return lastFileStatus;
    }

    public void setLastFileStatus(String lastFileStatus) {
        this.lastFileStatus = lastFileStatus;
    }

    public Long getLastFileVId() {
        return lastFileVId;
    }

    public void setLastFileVId(Long lastFileVId) {
        this.lastFileVId = lastFileVId;
    }

    public Long getCurrFilePersonVId() {
        return currFilePersonVId;
    }

    public void setCurrFilePersonVId(Long currFilePersonVId) {
        this.currFilePersonVId = currFilePersonVId;
    }
}
