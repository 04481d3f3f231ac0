// Stand-in for the SDK's compiled base-calculation formula of the insurance-file app (hcsi).
package kd.sdk.sit.hcsi.common.entity.basecal;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;

public class BaseCalFormulaEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sinsurtTypeId;
    private Long resultItemId;
    private FormulaVO calFormula;
    private List<FunctionVO> functionVOList;
    private Map<String, Set<String>> dependentMap;
    private Map<String, CalItemVO> uniqueCodeCalItemMap;

    public Long getSinsurtTypeId() {
        return sinsurtTypeId;
    }

    public void setSinsurtTypeId(Long sinsurtTypeId) {
        this.sinsurtTypeId = sinsurtTypeId;
    }

    public Long getResultItemId() {
        return resultItemId;
    }

    public void setResultItemId(Long resultItemId) {
        this.resultItemId = resultItemId;
    }

    public FormulaVO getCalFormula() {
        return calFormula;
    }

    public void setCalFormula(FormulaVO calFormula) {
        this.calFormula = calFormula;
    }

    public List<FunctionVO> getFunctionVOList() {
        return functionVOList;
    }

    public void setFunctionVOList(List<FunctionVO> functionVOList) {
        this.functionVOList = functionVOList;
    }

    public Map<String, Set<String>> getDependentMap() {
        return dependentMap;
    }

    public void setDependentMap(Map<String, Set<String>> dependentMap) {
        this.dependentMap = dependentMap;
    }

    public Map<String, CalItemVO> getUniqueCodeCalItemMap() {
        return uniqueCodeCalItemMap;
    }

    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
        this.uniqueCodeCalItemMap = uniqueCodeCalItemMap;
    }
}
