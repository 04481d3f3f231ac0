// Stand-in for the base platform (sitbp) DTO of a person's HR master data at a date.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

public class HrpiPersonInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sinsurFileVId;

    private Long sinsurFileBoId;

    private Long personHrId;

    private Long employeeId;

    private Long depempId;

    private Long adminorgId;

    private Long percrevId;

    private Long empjobrelvId;

    public Long getSinsurFileVId() {
        return sinsurFileVId;
    }

    public void setSinsurFileVId(Long sinsurFileVId) {
        this.sinsurFileVId = sinsurFileVId;
    }

    public Long getSinsurFileBoId() {
        return sinsurFileBoId;
    }

    public void setSinsurFileBoId(Long sinsurFileBoId) {
        this.sinsurFileBoId = sinsurFileBoId;
    }

    public Long getPersonHrId() {
        return personHrId;
    }

    public void setPersonHrId(Long personHrId) {
        this.personHrId = personHrId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getDepempId() {
        return depempId;
    }

    public void setDepempId(Long depempId) {
        this.depempId = depempId;
    }

    public Long getAdminorgId() {
        return adminorgId;
    }

    public void setAdminorgId(Long adminorgId) {
        this.adminorgId = adminorgId;
    }

    public Long getPercrevId() {
        return percrevId;
    }

    public void setPercrevId(Long percrevId) {
        this.percrevId = percrevId;
    }

    public Long getEmpjobrelvId() {
        return empjobrelvId;
    }

    public void setEmpjobrelvId(Long empjobrelvId) {
        this.empjobrelvId = empjobrelvId;
    }
}
