// Stand-in for the base-platform (sitbp) compiled tax-calculation formula handed to the formula engine.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;

public class TaxCalFormulaEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    // dependency type key (TI, FI, AC, ...) -> business codes
    private Map<String, Set<String>> dependentMap;
    private Map<String, CalItemVO> uniqueCodeCalItemMap;
    private String executeExp;
    private FormulaVO calFormula;
    private List<FunctionVO> functionVOList;
    private Map<String, DataGradeVO> dataGradeVOMap;

    public Map<String, Set<String>> computeDependentMapIfAbsent(int initialCapacity) {
        if (dependentMap == null) {
            dependentMap = new HashMap<>(initialCapacity);
        }
        return dependentMap;
    }

    public Map<String, Set<String>> getDependentMap() {
        return dependentMap;
    }

    public Map<String, CalItemVO> getUniqueCodeCalItemMap() {
        return uniqueCodeCalItemMap;
    }

    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
        this.uniqueCodeCalItemMap = uniqueCodeCalItemMap;
    }

    public void setExecuteExp(String executeExp) {
        this.executeExp = executeExp;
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

    public Map<String, DataGradeVO> getDataGradeVOMap() {
        return dataGradeVOMap;
    }

    public void setDataGradeVOMap(Map<String, DataGradeVO> dataGradeVOMap) {
        this.dataGradeVOMap = dataGradeVOMap;
    }
}
