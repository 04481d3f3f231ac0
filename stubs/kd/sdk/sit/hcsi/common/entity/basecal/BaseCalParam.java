// Stand-in for the SDK's base-calculation request of the insurance-file app (hcsi).
package kd.sdk.sit.hcsi.common.entity.basecal;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseCalParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean fileEdit;
    private Long recordId;
    private Map<Long, BaseCalFormulaEntity> formulaMap;
    private DynamicObject rule;
    private List<Long> sinsurtypeIds;
    private String caltype;
    private Date bsed;
    private Long sinsurstdId;

    public Boolean getFileEdit() {
        return fileEdit;
    }

    public void setFileEdit(Boolean fileEdit) {
        this.fileEdit = fileEdit;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Map<Long, BaseCalFormulaEntity> getFormulaMap() {
        return formulaMap;
    }

    public void setFormulaMap(Map<Long, BaseCalFormulaEntity> formulaMap) {
        this.formulaMap = formulaMap;
    }

    public DynamicObject getRule() {
        return rule;
    }

    public void setRule(DynamicObject rule) {
        this.rule = rule;
    }

    public List<Long> getSinsurtypeIds() {
        return sinsurtypeIds;
    }

    public void setSinsurtypeIds(List<Long> sinsurtypeIds) {
        this.sinsurtypeIds = sinsurtypeIds;
    }

    public String getCaltype() {
        return caltype;
    }

    public void setCaltype(String caltype) {
        this.caltype = caltype;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Long getSinsurstdId() {
        return sinsurstdId;
    }

    public void setSinsurstdId(Long sinsurstdId) {
        this.sinsurstdId = sinsurstdId;
    }
}
